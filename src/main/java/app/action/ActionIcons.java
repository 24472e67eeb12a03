/*
 * Maps an action id to a drawable resource id; getActionIcon only delegates to the private switch
 * in mapActionIcon, so callers always get a resource id or an exception.
 */
package app.action;

import app.thumbnail.DrawableResources;

import yo.app.R;

/**
 * Maps action ids to icon drawables.
 */
public abstract class ActionIcons {

	public static final int getActionIcon(int action) {
		return mapActionIcon(action);
	}

	private static final int mapActionIcon(int action) {
        // Only the nine listed ids resolve, and any other value, including 0, throws
        // IllegalArgumentException; ids 1 and 2 return the same drawable.
        switch (action) {
            default:
                throw new IllegalArgumentException("Unknown action id");
            case 1:
                return app.thumbnail.DrawableResources.drawableId10;
            case 2:
                return DrawableResources.drawableId10;
            case 16:
                return R.drawable.ic_share_grey600_24dp;
            case 256:
                return app.thumbnail.DrawableResources.drawableId3;
            case 4096:
                return DrawableResources.drawableId11;
            case 65536:
                return app.thumbnail.DrawableResources.drawableId4;
            case 1048576:
                return app.thumbnail.DrawableResources.drawableId5;
            case 16777216:
                return app.thumbnail.DrawableResources.drawableId9;
            case 268435456:
                return app.thumbnail.DrawableResources.drawableId12;
        }
    }
}
