package app.timescale

/** A cell's time on the notification's time bar (GMT milliseconds of its hour). */
class TimeStamp(@JvmField val epochMilli: Long)
