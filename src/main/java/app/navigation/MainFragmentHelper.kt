/*
 * Gives MainFragment show, hide, resize and destroy hooks; every hook body is empty.
 */
package app.navigation

class MainFragmentHelper(private val myFragment: MainFragment) {

    fun onShow() {

    }

    fun onHide() {

    }

    fun onResize(width: Int, height: Int) {

    }

    fun onDestroy() {

    }
}
