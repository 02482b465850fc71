// Plain stand-in for the Mapbox Maps SDK for Android: the viewport plugin. While it follows a state, the camera
// jumps to the puck on transitionTo and on every puck update; idle() stops that.
package com.mapbox.maps.plugin.viewport

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateBearing
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateOptions
import com.mapbox.maps.plugin.viewport.state.FollowPuckViewportState

class ViewportPlugin internal constructor(
    private val map: MapboxMap,
    private val location: LocationComponentPlugin
) {
    var status: ViewportStatus = ViewportStatus.Idle
        private set

    fun makeFollowPuckViewportState(options: FollowPuckViewportStateOptions): FollowPuckViewportState =
        FollowPuckViewportState(options)

    fun transitionTo(targetState: FollowPuckViewportState) {
        status = ViewportStatus.State(targetState)
        follow()
    }

    fun idle() {
        status = ViewportStatus.Idle
    }

    internal fun onPuckMoved() = follow()

    private fun follow() {
        val state = (status as? ViewportStatus.State)?.state ?: return
        val position = location.puckPosition ?: return
        val o = state.options
        map.applyCamera(
            CameraOptions(
                center = position,
                padding = o.padding,
                zoom = o.zoom,
                bearing = if (o.bearing == FollowPuckViewportStateBearing.SyncWithLocationPuck) location.puckBearingDegrees else null,
                pitch = o.pitch
            )
        )
    }
}

val MapView.viewport: ViewportPlugin
    get() = viewportPlugin
