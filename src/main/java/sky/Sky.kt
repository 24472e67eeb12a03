package sky

/** The landscape view's sky, under the name the lightning's box takes. */
typealias Sky = sky2.SkyComponent
