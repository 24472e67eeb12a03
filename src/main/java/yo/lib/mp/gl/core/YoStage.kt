package yo.lib.mp.gl.core

/** The app's stage: AppGlSurface's StageFactory creates a LandscapeStage. */
typealias YoStage = app.dpi.LandscapeStage
