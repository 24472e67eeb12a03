/*
 * Gives JsonTask the other names that callers use; each name here stands for JsonTask itself.
 */
package rs.core.json

typealias JsonDownloadTask = JsonTask

typealias JsonPostTask = JsonTask

typealias JsonRequestTask = JsonTask

typealias JsonRequest = JsonTask

typealias JsonLoadTask = JsonTask

typealias JsonDiskLoadTask = JsonTask

typealias StationListTask = JsonTask

typealias RadarRequestApi = JsonTask
