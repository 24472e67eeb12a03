package glview

/** The app's GL views (AppGlSurface) are the platform's GL surface view. */
typealias BaseGlSurfaceView = android.opengl.GLSurfaceView
