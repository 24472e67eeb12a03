package rs.core.task

// Task2 is the task class; these names are what other files call it.
typealias Task = Task2

typealias RsTask = Task2

typealias TaskUtil = Task2
