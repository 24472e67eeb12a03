package app.time

/** The moment under the name that its controller uses. */
typealias MomentModel = ForecastState
