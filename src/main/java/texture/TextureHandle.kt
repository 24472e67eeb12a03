package texture

/** A texture referred to by its index: its GL name, or its bundle in an atlas set. */
class TextureHandle(@JvmField val index: Int)
