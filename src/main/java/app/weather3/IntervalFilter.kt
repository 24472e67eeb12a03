/*
 * Keeps, in input order, each period overlapping from..to; a period only touching either bound is
 * dropped.
 */
package app.weather3

fun intervalsBetween(intervals: List<WeatherPeriod>, from: Long, to: Long): List<WeatherPeriod> {
  val result = ArrayList<WeatherPeriod>()
  for (intervalTime in intervals) {
    if (intervalTime.endMs <= from) continue
    if (intervalTime.startMs >= to) continue

    result.add(intervalTime)
  }
  return result
}
