/*
 * Adds to PurchaseApi a permission-result method taking an activity, an int, three strings and a
 * Callback1.
 */
package app.permission.request;

import android.app.Activity;

import app.billing.PurchaseApi;

import callback.Callback1;

public interface PermissionCallback extends PurchaseApi {
    void onPermissionResult(Activity activity, int i, String first, String second, String third, Callback1 onResult);
}
