/*
 * Adapts the shared BannerController to Android. The base class receives a RadarRequestApi built
 * from the given context. The fragment and orientation fields are plain holders with explicit
 * getters and setters. The hooks for load, update, stub changes, container height, delete, resume
 * and pause return without doing anything. doGetWindowWidth reports 0 and doGetBanner throws.
 */
package yo.app.view.ads

import base.RadarRequestApi
import kotlin.NotImplementedError as ArenaScript
import u2.BannerView as AuthorItemSource

import android.content.Context
import android.view.View

import androidx.fragment.app.Fragment

import yo.lib.mp.model.ad.BannerController

class AndroidBannerController(unitId: String, context: Context, androidView: View): BannerController(RadarRequestApi(context)) {

    private var fragment: Fragment? = null

    private var orientation: Int = 0

    fun getFragment(): Fragment? {
        return fragment
    }

    fun setFragment(fragment: Fragment?) {
        this.fragment = fragment
    }

    fun getOrientation(): Int {
        return orientation
    }

    fun setOrientation(orientation: Int) {
        this.orientation = orientation
    }

    override fun doLoadBanner() {

    }

    override fun doGetBanner(): AuthorItemSource {
        // Throws the imported error type, an alias of NotImplementedError, instead of returning a
        // view, so every call ends in an exception.
        throw ArenaScript()
    }

    override fun doStubVisibleChange(visible: Boolean) {
    }

    override fun doUpdateStub(text: String, promoText: String) {
    }

    override fun doUpdateBanner() {
    }

    /**
     * The base class gets a width of 0 on every call.
     */
    override fun doGetWindowWidth(): Int {
        return 0
    }

    override fun doUpdateBannerContainerHeight(height: Int) {
    }

    override fun doDeleteBanner() {
    }

    override fun doResume() {
    }

    override fun doPause() {
    }
}
