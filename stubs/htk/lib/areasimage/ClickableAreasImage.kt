/*
 * Stand-in for htk.lib.areasimage (a clickable-areas image library that no registry here serves):
 * it listens to taps on the ImageView it is given, turns each tap into the drawable's own
 * coordinates and calls the listener with the State of every area that holds the point.
 */
package htk.lib.areasimage

import android.graphics.Matrix
import android.view.MotionEvent
import android.widget.ImageView

/** An area of the drawable, in its pixels: left, top, width and height. */
class ClickableArea(val x: Int, val y: Int, val w: Int, val h: Int, val state: State) {
    open class State

    fun contains(px: Float, py: Float) = px >= x && px < x + w && py >= y && py < y + h
}

interface OnClickableAreaClickedListener {
    fun onClickableAreaTouched(item: ClickableArea.State, positionXOnDrawable: Float, positionYOnDrawable: Float,
                               positionXOnScreen: Float, positionYOnScreen: Float)
}

class ClickableAreasImage(private val image: ImageView, private val listener: OnClickableAreaClickedListener) {

    var isEnableScalePicture = true
    private var areas: List<ClickableArea> = emptyList()

    init {
        image.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) onTap(event)
            true
        }
    }

    fun setClickableAreas(areas: List<ClickableArea>) {
        this.areas = areas
    }

    private fun onTap(event: MotionEvent) {
        val point = floatArrayOf(event.x - image.paddingLeft, event.y - image.paddingTop)
        val toDrawable = Matrix()
        image.imageMatrix.invert(toDrawable)
        toDrawable.mapPoints(point)
        areas.filter { it.contains(point[0], point[1]) }
            .forEach { listener.onClickableAreaTouched(it.state, point[0], point[1], event.rawX, event.rawY) }
    }
}
