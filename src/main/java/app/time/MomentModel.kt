package app.time

/** The moment under the name that its controller uses. */
typealias MomentModel = ForecastState

/** The moment under the name that the forecast panel uses. */
typealias TimeModel = ForecastState
