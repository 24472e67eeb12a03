package util;

/**
 * Something that holds a resource until dispose() lets it go: the glyph item of a font cache
 * (app.actor.CharItem), whose BitmapHolder recycles its bitmap.
 */
public abstract class Disposable extends app.actor.CharItem {
}
