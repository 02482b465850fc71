// Plain stand-in for the Mapbox Maps SDK for Android: a viewport state that keeps the camera on the location puck.
package com.mapbox.maps.plugin.viewport.state

import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateOptions

class FollowPuckViewportState internal constructor(val options: FollowPuckViewportStateOptions)
