package landscape

/** The landscape base class under the name its landscapes import. */
typealias Landscape = app.landscape4.LandscapeView2
