package app.format

import java.util.Locale

object SizeFormatter {
    private val units = arrayOf("B", "KB", "MB", "GB", "TB")

    /**
     * A byte count in binary units with one decimal, e.g. 1536 gives "1.5 KB" and 512 gives "512 B".
     */
    @JvmStatic
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }
}
