package app.geometry3

/** The column layout under the name that the panels use. */
typealias LayoutConfig = VerticalLayout
