package app

/** The app's window, as the inspector tutorial names it. */
typealias MainWindow = app.task2.AppWindow
