package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import rs.core.event.EventDispatcher

/**
 * Lies over the map: a touch that [touchFilter] claims on its down is kept from the map, and its
 * lift reaches [touchSignal]; every other touch goes on to the map.
 */
class MapTouchInterceptView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var touchFilter: ((MotionEvent) -> Boolean)? = null

    @JvmField val touchSignal = EventDispatcher<MotionEvent>()

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked != MotionEvent.ACTION_DOWN) return false
        return touchFilter?.invoke(event) ?: false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) touchSignal.dispatch(event)
        return true
    }
}
