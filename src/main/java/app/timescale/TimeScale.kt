package app.timescale

/**
 * The hours of the time bar's cells (TimeBarWidget.cellHour): a live bar starts at the current
 * hour (past the anchor hour, at the anchor), its cells from 1 on stand at firstHour + (index - 1)
 * * step, and its last cell at 24.
 */
class TimeScale(val count: Int, val firstHour: Int, val step: Int)
