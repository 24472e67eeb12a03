package rs.core.file

/**
 * A file to download and the folder it goes to.
 */
class DownloadPair(val url: String, val folder: FileRef)
