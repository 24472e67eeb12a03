package collections

import cell.WeatherCell

/** A row of weather cells. */
typealias WeatherCellList = ArrayList<WeatherCell>
