// Plain stand-in for the Mapbox Maps SDK for Android: the gestures plugin. Drags on the MapView (or simulateMove)
// call the move listeners and pan the camera unless a listener consumes the move.
package com.mapbox.maps.plugin.gestures

import com.mapbox.android.gestures.AndroidGesturesManager
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.maps.MapView

class GesturesSettings internal constructor() {
    var rotateEnabled: Boolean = true
    var scrollEnabled: Boolean = true
    var pinchToZoomEnabled: Boolean = true
    var pitchEnabled: Boolean = true
}

class GesturesPlugin internal constructor(private val view: MapView) {
    val settings = GesturesSettings()

    private val moveListeners = mutableListOf<OnMoveListener>()

    /**
     * The detector handed to the move listeners. It is not fed touch events (the MapView tracks drags
     * itself) and has no gestures manager, so it needs none of the gestures library's resources.
     */
    val moveGestureDetector: MoveGestureDetector by lazy {
        MoveGestureDetector(view.context, null as AndroidGesturesManager?)
    }

    fun updateSettings(block: GesturesSettings.() -> Unit) = settings.block()

    fun addOnMoveListener(onMoveListener: OnMoveListener) {
        moveListeners += onMoveListener
    }

    /**
     * One whole drag: the finger moves by ([dx], [dy]) screen pixels (right and down are positive).
     * Calls onMoveBegin, onMove and onMoveEnd of every move listener; the camera pans with the finger
     * unless a listener's onMove returns true. Nothing happens while scrollEnabled is false.
     */
    fun simulateMove(dx: Float = 0f, dy: Float = 0f, detector: MoveGestureDetector = moveGestureDetector) {
        if (!beginMove(detector)) return
        move(dx, dy, detector)
        endMove(detector)
    }

    internal fun beginMove(detector: MoveGestureDetector = moveGestureDetector): Boolean {
        if (!settings.scrollEnabled) return false
        moveListeners.toList().forEach { it.onMoveBegin(detector) }
        return true
    }

    internal fun move(dx: Float, dy: Float, detector: MoveGestureDetector = moveGestureDetector) {
        var consumed = false
        moveListeners.toList().forEach { if (it.onMove(detector)) consumed = true }
        if (!consumed) view.mapboxMap.panBy(dx, dy)
    }

    internal fun endMove(detector: MoveGestureDetector = moveGestureDetector) {
        moveListeners.toList().forEach { it.onMoveEnd(detector) }
    }
}

val MapView.gestures: GesturesPlugin
    get() = gesturesPlugin
