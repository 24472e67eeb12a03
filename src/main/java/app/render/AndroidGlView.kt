package app.render

/** The Android window's host view on its GL surface (AndroidWindow.glView2). */
typealias AndroidGlView = PixiTask
