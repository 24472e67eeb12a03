/*
 * A subclass that adds nothing, so it behaves exactly like AndroidNativePopupAdController.
 */
package yo.app.view.ads

import app.navigation.MainFragment

class AndroidSimpleNativePopupAdController(fragment: MainFragment): AndroidNativePopupAdController(fragment) {

}
