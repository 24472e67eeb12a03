/*
 * Three drawable ids held as literal ints in public, reassignable static fields.
 */
package app.res;

public abstract class DrawableIds {
    public static int drawableId1 = 2131231121;
    public static int drawableId2 = 2131231122;
    public static int drawableId3 = 2131231123;
}
