package app.log

/** The error reporter under the name that the landscape files use. */
typealias Log2 = report.ErrorReporter
