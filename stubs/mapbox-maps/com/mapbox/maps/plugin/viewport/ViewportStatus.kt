// Plain stand-in for the Mapbox Maps SDK for Android: what the viewport is doing (idle, or following a state).
package com.mapbox.maps.plugin.viewport

import com.mapbox.maps.plugin.viewport.state.FollowPuckViewportState

sealed class ViewportStatus {
    object Idle : ViewportStatus()

    data class State(val state: FollowPuckViewportState) : ViewportStatus()
}
