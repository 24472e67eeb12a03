/*
 * Tells whether an object is a ForegroundServiceStartNotAllowedException; null and all other types
 * give false.
 */
package app.service;

import android.app.ForegroundServiceStartNotAllowedException;

public abstract class ForegroundServiceExceptions {
    public static boolean isForegroundStartNotAllowed(Object throwableObj) {
        return throwableObj instanceof ForegroundServiceStartNotAllowedException;
    }
}
