package time

/** The moment a window shows (live or a chosen time), as the inspector tutorial names it. */
typealias Moment = app.time.ForecastState
