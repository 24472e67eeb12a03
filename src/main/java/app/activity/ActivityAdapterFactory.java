/*
 * Factory contract that builds a MapApi adapter from a given Activity.
 */
package app.activity;

import android.app.Activity;

import app.map.MapApi;

public interface ActivityAdapterFactory {
    MapApi createAdapter(Activity activity);
}
