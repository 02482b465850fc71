// Plain stand-in for the Mapbox Maps SDK for Android: which bearing a follow-puck viewport gives the camera.
package com.mapbox.maps.plugin.viewport.data

sealed class FollowPuckViewportStateBearing {
    /** The camera takes the puck's bearing. */
    object SyncWithLocationPuck : FollowPuckViewportStateBearing()
}
