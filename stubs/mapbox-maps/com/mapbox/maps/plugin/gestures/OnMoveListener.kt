// Plain stand-in for the Mapbox Maps SDK for Android: listener of one-finger move (drag) gestures.
package com.mapbox.maps.plugin.gestures

import com.mapbox.android.gestures.MoveGestureDetector

interface OnMoveListener {
    fun onMoveBegin(detector: MoveGestureDetector)

    /** Returning true consumes the move: the camera does not pan. */
    fun onMove(detector: MoveGestureDetector): Boolean

    fun onMoveEnd(detector: MoveGestureDetector)
}
