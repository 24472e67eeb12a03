package yo.lib.mp.model.landscape.author

import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Writes a blob (a photo, a mask) into a landscape archive as a STORED entry, as LandscapeSaver
 * writes its mask: a STORED entry needs its size, compressed size and CRC before putNextEntry.
 */
object ZipLandscapeSaver {
    fun configureBlobZipEntry(bytes: ByteArray, entry: ZipEntry) {
        entry.size = bytes.size.toLong()
        entry.compressedSize = bytes.size.toLong()
        val crc = CRC32()
        crc.update(bytes)
        entry.crc = crc.value
    }

    fun writeBlob(stream: ZipOutputStream, bytes: ByteArray) {
        stream.write(bytes, 0, bytes.size)
        stream.flush()
        stream.closeEntry()
    }
}
