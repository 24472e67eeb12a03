package util;

/**
 * Something that holds a resource until dispose() lets it go (BitmapHolder recycles its bitmap).
 */
public abstract class Disposable {
    public abstract void dispose();
}
