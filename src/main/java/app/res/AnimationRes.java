/*
 * Each static field takes its id from R.anim when the class is first loaded; the class holds no
 * instance state.
 */
package app.res;

import yo.app.R;

/**
 * Animation resources, handed out from R.
 */
public abstract class AnimationRes {
    public static int appear = R.anim.appear;
    public static int disappear = R.anim.disappear;
    public static int launcherOpen = R.anim.launcher_open;
    public static int launcherClose = R.anim.launcher_close;
}
