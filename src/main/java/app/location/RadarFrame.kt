package app.location

/**
 * Countries whose weekend falls on Friday and Saturday, by geonames country id (the repository
 * key form of LocationInfo.countryId).
 */
object RadarFrame {
    @JvmField
    val idArray = arrayOf(
        "102358", "294640", "357994", "289688", "285570", "290291", "248816", "99237",
        "69543", "2589581", "366755", "163843", "286963", "1210997", "2215636"
    )

    @JvmField
    val ids: List<String> = idArray.toList()
}
