/*
 * Marker type that adds no members to StateListener.
 */
package app.listeners;

import ads.StateListener;

public interface Layerable extends StateListener {
}
