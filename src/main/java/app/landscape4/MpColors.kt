package app.landscape4

/** The three colours of a landscape's wallpaper colours, as ARGB ints. */
class MpColors(val primary: Int, val secondary: Int, val tertiary: Int)
