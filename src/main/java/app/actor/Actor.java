/*
 * Base actor holding a position, a mutable name and a texture region; subclasses supply update.
 */
package app.actor;

import rs.lib.mp.pixi.TextureRegion;

public abstract class Actor {
	public float posX;
	public float posY;
	public float posZ;
	private String name;
	public TextureRegion container;

	public final String getName() {
		return this.name;
	}

	public final void setName(String value) {
		this.name = value;
	}

	public abstract void update();
}
