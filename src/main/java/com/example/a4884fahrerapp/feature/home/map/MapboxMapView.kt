/*
 * Hosts a Mapbox MapView inside Compose, ties its start, stop and destroy to the screen's
 * lifecycle, and on each update pass redraws the route line and destination pin. When no style is
 * loaded yet, the style-load callback sets up the location puck, gestures, scale bar, compass and
 * listeners, then enters follow mode. The isFollowing flag links the parts: a pan gesture clears
 * it and shows the recenter control, while enterFollow, reached through the recenter callback or
 * the first location fix, sets it again. A new route is framed with flyTo only while not
 * following.
 */
package com.example.a4884fahrerapp.feature.home.map

import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.a4884fahrerapp.R
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.ImageHolder
import com.mapbox.maps.MapInitOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.LocationPuck2D
import com.mapbox.maps.plugin.PuckBearing
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.flyTo
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotationOptions
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPolylineAnnotationManager
import com.mapbox.maps.plugin.compass.compass
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.gestures
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.scalebar.scalebar
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateBearing
import com.mapbox.maps.plugin.viewport.data.FollowPuckViewportStateOptions
import com.mapbox.maps.plugin.viewport.viewport

/** Mapbox map showing the route polyline, the destination pin and a camera that follows the location puck. */
@Composable
fun MapboxMapView(
    routePolyline6: String?,
    destination: Point?,
    hasLocationPermission: Boolean = true,
    useFusedProvider: Boolean = true,
    initialCamera: CameraOptions = MapPresets.LEIPZIG_CAMERA,
    onRecenterVisible: (Boolean) -> Unit = {},
    onRecenterReady: (recenter: () -> Unit) -> Unit = {}
) {
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val isDark = isSystemInDarkTheme()
    val cs = MaterialTheme.colorScheme

    // remember keeps one MapView for the life of this composition, so the view, its camera and its
    // annotation managers survive recomposition; initialCamera is read only when the view is
    // created.
    val mapView = remember {
        MapView(ctx, MapInitOptions(context = ctx, cameraOptions = initialCamera))
    }

    val annotations = remember { mapView.annotations }
    // Both managers are created once and reused; each update pass empties them and recreates the
    // annotations rather than diffing them.
    val polylineManager = remember { annotations.createPolylineAnnotationManager() }
    val pointManager = remember { annotations.createPointAnnotationManager() }

    // Starts true because enterFollow runs as soon as the style loads; it is read and written from
    // map callbacks, not only from composition.
    val isFollowing = remember { mutableStateOf(true) }
    // Flips to true on the first indicator position and never back, so the first-fix branch runs
    // at most once per composition.
    val haveFirstFix = remember { mutableStateOf(false) }
    // The route last drawn, so that it is framed once and not again on every update pass.
    val drawnRoute = remember { mutableStateOf<String?>(null) }

    DisposableEffect(lifecycle) {
        val observer = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = mapView.onStart()
            override fun onStop(owner: LifecycleOwner) = mapView.onStop()
            // Annotations are deleted before the MapView is destroyed, while their managers can
            // still reach the map.
            override fun onDestroy(owner: LifecycleOwner) {
                polylineManager.deleteAll()
                pointManager.deleteAll()
                mapView.onDestroy()
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // The MapView belongs to this composition: leaving it while the screen lives on (e.g.
            // navigating away) releases the map too; after the screen's destroy it is released.
            if (lifecycle.currentState != Lifecycle.State.DESTROYED) observer.onDestroy(lifecycleOwner)
        }
    }

    // Builds a follow-puck viewport state at zoom 16 and pitch 45, with insets of 80 top, 40 left,
    // 140 bottom and 40 right. It transitions the camera to that state, sets the follow flag and
    // hides the recenter control, so every way back into follow mode goes through here.
    fun enterFollow() {
        val follow = mapView.viewport.makeFollowPuckViewportState(
            options = FollowPuckViewportStateOptions.Builder()
                .zoom(16.0)
                .pitch(45.0)
                // sync with the location puck's bearing
                .bearing(FollowPuckViewportStateBearing.SyncWithLocationPuck)
                // extra bottom padding
                .padding(EdgeInsets(80.0, 40.0, 140.0, 40.0))
                .build()
        )
        mapView.viewport.transitionTo(follow)
        isFollowing.value = true
        onRecenterVisible(false)
    }

    // factory returns the remembered view, and update can run again on later recompositions, so
    // its drawing steps have to give the same result when repeated.
    AndroidView(
        factory = { mapView },
        update = { view ->
            val mb = view.mapboxMap
            val style = if (isDark) "mapbox://styles/mapbox/dark-v11" else "mapbox://styles/mapbox/light-v11"

            onRecenterReady { enterFollow() }

            if (mb.getStyle() == null) {
                // The style is picked from isDark at the time this runs; everything inside is set
                // up only after the style has loaded.
                mb.loadStyleUri(style) {
                    // Install fused provider if requested; failures are ignored
                    if (useFusedProvider) {
                        // runCatching swallows any exception from building or installing the fused
                        // provider, and the location component then keeps whatever provider it
                        // already had.
                        runCatching {
                            view.location.setLocationProvider(FusedMapboxLocationProvider(ctx))
                        }
                    }

                    // 2D puck icons
                    val top = AppCompatResources.getDrawable(ctx, R.drawable.ic_puck_top)?.toBitmap()
                    // Any drawable may be null; a null bitmap gives a null ImageHolder for that
                    // layer of the puck.
                    val bearing = AppCompatResources.getDrawable(ctx, R.drawable.ic_puck_bearing)?.toBitmap()
                    val shadow = AppCompatResources.getDrawable(ctx, R.drawable.ic_puck_shadow)?.toBitmap()

                    view.location.updateSettings {
                        // enabled only if we have location permission
                        enabled = hasLocationPermission
                        locationPuck = LocationPuck2D(
                            topImage = top?.let { ImageHolder.from(it) },
                            bearingImage = bearing?.let { ImageHolder.from(it) },
                            shadowImage = shadow?.let { ImageHolder.from(it) }
                        )
                        pulsingEnabled = true
                        puckBearingEnabled = true
                        // COURSE turns the puck to the direction of travel rather than to the
                        // compass heading.
                        puckBearing = PuckBearing.COURSE
                    }

                    // Gestures: enable rotate/pinch etc.
                    view.gestures.updateSettings {
                        rotateEnabled = true
                        scrollEnabled = true
                        pinchToZoomEnabled = true
                        pitchEnabled = true // allow pitch via gesture
                    }

                    // Detect manual moves -> leave follow
                    view.gestures.addOnMoveListener(object : OnMoveListener {
                        // Acts only on the first move while following: idle() stops the follow
                        // viewport so it does not fight the gesture, then the flag is cleared and
                        // the recenter control is shown.
                        override fun onMoveBegin(detector: MoveGestureDetector) {
                            if (isFollowing.value) {
                                view.viewport.idle()
                                isFollowing.value = false
                                onRecenterVisible(true)
                            }
                        }
                        // Returning false leaves the move to the map's own gesture handling.
                        override fun onMove(detector: MoveGestureDetector): Boolean = false
                        override fun onMoveEnd(detector: MoveGestureDetector) {}
                    })

                    // Scale bar + compass
                    view.scalebar.updateSettings { enabled = true }
                    view.compass.updateSettings { enabled = true }

                    // Track location updates: first fix and recenter visibility
                    view.location.addOnIndicatorPositionChangedListener { pt ->
                        if (!haveFirstFix.value) {
                            haveFirstFix.value = true
                            // If the user panned before any fix arrived, the first fix pulls the
                            // camera back into follow mode once.
                            if (!isFollowing.value) {
                                // Center once on first fix
                                enterFollow()
                            }
                        }
                        // Update recenter visibility by rough distance
                        if (!isFollowing.value) {
                            // Measures from the camera centre, not the visible bounds. For
                            // example, a puck 100 m from the centre shows the recenter control,
                            // and one 50 m away hides it.
                            val c = mb.cameraState.center
                            val farEnough = distanceMeters(pt.latitude(), pt.longitude(), c.latitude(), c.longitude()) > 80.0
                            onRecenterVisible(farEnough)
                        }
                    }

                    // Initial follow state
                    enterFollow()
                }
            } else if (mb.getStyle() == null) {
                mb.loadStyleUri(style) {
                    // Re-enter follow once the style is loaded
                    enterFollow()
                }
            }

            // ---- Route / marker drawing ----
            polylineManager.deleteAll()
            pointManager.deleteAll()

            if (routePolyline6 != null) {
                // Precision 6 decodes a polyline6 string, whose coordinates are in millionths of a
                // degree; an empty result draws nothing and frames nothing.
                val pts = PolylineUtils.decode(routePolyline6, 6)
                if (pts.isNotEmpty()) {
                    polylineManager.create(
                        PolylineAnnotationOptions()
                            .withPoints(pts)
                            .withLineWidth(6.0)
                            .withLineOpacity(0.92)
                            .withLineColor(cs.primary.toRgbaString())
                    )
                    // A new route is framed only when not following, so flyTo does not override
                    // the follow camera, nor a pan the user made after the route was drawn.
                    if (!isFollowing.value && drawnRoute.value != routePolyline6) {
                        // Two or more points are fitted into the padded viewport; a single point
                        // is centred at zoom 16 instead.
                        val cam = if (pts.size >= 2) {
                            mb.cameraForCoordinates(
                                coordinates = pts,
                                padding = EdgeInsets(80.0, 60.0, 120.0, 60.0)
                            )
                        } else {
                            CameraOptions.Builder()
                                .center(pts.first())
                                .zoom(16.0)
                                .build()
                        }
                        // 900 ms animation to the framed route.
                        mb.flyTo(
                            cameraOptions = cam,
                            animationOptions = MapAnimationOptions.Builder().duration(900).build()
                        )
                    }
                }
            }
            drawnRoute.value = routePolyline6

            if (destination != null) {
                // If the pin drawable cannot be loaded, no destination marker is drawn.
                AppCompatResources.getDrawable(ctx, R.drawable.map_pin)?.let {
                    pointManager.create(
                        PointAnnotationOptions()
                            .withPoint(destination)
                            .withIconImage(it.toBitmap())
                    )
                }
            }
        }
    )
}

/* -------- Helpers -------- */
private fun Color.toRgbaString(): String {
    // Compose channels run from 0 to 1 and are scaled to 0 to 255, truncating. For example, red
    // 0.5 gives 127, since 127.5 truncates to 127. Alpha stays a 0 to 1 fraction, as the rgba()
    // colour syntax expects, so the result looks like "rgba(127,0,255,1.0)".
    val r = (red * 255f).toInt().coerceIn(0, 255)
    val g = (green * 255f).toInt().coerceIn(0, 255)
    val b = (blue * 255f).toInt().coerceIn(0, 255)
    val a = alpha.coerceIn(0f, 1f)
    return "rgba($r,$g,$b,$a)"
}

/** Haversine distance in meters. */
private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    // Mean Earth radius in metres.
    val R = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    // a is the haversine of the central angle between the two points.
    val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
            Math.sin(dLon / 2) * Math.sin(dLon / 2)
    // c is the central angle in radians, and R * c the arc length; for example, a 0.001° latitude
    // step gives about 111 m.
    val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    return R * c
}
