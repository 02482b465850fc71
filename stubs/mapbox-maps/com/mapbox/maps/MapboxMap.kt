// Plain stand-in for the Mapbox Maps SDK for Android: the map's style and camera (Web Mercator, 512 px tiles).
package com.mapbox.maps

import com.mapbox.geojson.Point
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.tan

class MapboxMap internal constructor(private val view: MapView, initialCamera: CameraOptions?) {

    private var style: Style? = null

    var cameraState: CameraState = CameraState(
        center = Point.fromLngLat(0.0, 0.0),
        padding = EdgeInsets(0.0, 0.0, 0.0, 0.0),
        zoom = 0.0,
        bearing = 0.0,
        pitch = 0.0
    )
        private set(value) {
            field = value
            view.invalidate()
        }

    init {
        initialCamera?.let { applyCamera(it) }
    }

    /** The loaded style, or null before loadStyleUri. */
    fun getStyle(): Style? = style

    /** Sets the style at once and runs [onStyleLoaded] before returning (nothing to download). */
    fun loadStyleUri(styleUri: String, onStyleLoaded: (Style) -> Unit) {
        val loaded = Style(styleUri)
        style = loaded
        onStyleLoaded(loaded)
    }

    /** A camera whose centre is the centre of the points' bounding box and whose zoom fits them in the view minus [padding]. */
    fun cameraForCoordinates(coordinates: List<Point>, padding: EdgeInsets): CameraOptions {
        if (coordinates.isEmpty()) return CameraOptions()
        val minLng = coordinates.minOf { it.longitude() }
        val maxLng = coordinates.maxOf { it.longitude() }
        val minLat = coordinates.minOf { it.latitude() }
        val maxLat = coordinates.maxOf { it.latitude() }
        val center = Point.fromLngLat((minLng + maxLng) / 2, (minLat + maxLat) / 2)

        val spanX = projectX(maxLng) - projectX(minLng)
        val spanY = projectY(minLat) - projectY(maxLat)
        val availW = (viewWidthDp() - padding.left - padding.right).coerceAtLeast(1.0)
        val availH = (viewHeightDp() - padding.top - padding.bottom).coerceAtLeast(1.0)
        val zoomX = if (spanX > 0) log2(availW / (spanX * TILE_SIZE)) else MAX_ZOOM
        val zoomY = if (spanY > 0) log2(availH / (spanY * TILE_SIZE)) else MAX_ZOOM
        val zoom = min(zoomX, zoomY).coerceIn(0.0, MAX_ZOOM)
        return CameraOptions(center = center, zoom = zoom, bearing = 0.0, pitch = 0.0)
    }

    /** Moves the camera at once; fields left null keep their value. */
    internal fun applyCamera(options: CameraOptions) {
        val s = cameraState
        cameraState = CameraState(
            center = options.center ?: s.center,
            padding = options.padding ?: s.padding,
            zoom = options.zoom ?: s.zoom,
            bearing = options.bearing ?: s.bearing,
            pitch = options.pitch ?: s.pitch
        )
    }

    /** Screen pixels per dp. */
    private val density: Double
        get() = view.resources.displayMetrics.density.toDouble().takeIf { it > 0 } ?: 1.0

    /** Pans as if the content were dragged by ([dxPx], [dyPx]) screen pixels. */
    internal fun panBy(dxPx: Float, dyPx: Float) {
        val s = cameraState
        val b = Math.toRadians(s.bearing)
        val dx = dxPx / density
        val dy = dyPx / density
        val worldDx = dx * cos(b) - dy * sin(b)
        val worldDy = dx * sin(b) + dy * cos(b)
        val worldSize = TILE_SIZE * 2.0.pow(s.zoom)
        val x = projectX(s.center.longitude()) - worldDx / worldSize
        val y = (projectY(s.center.latitude()) - worldDy / worldSize).coerceIn(0.0, 1.0)
        val lng = ((x * 360.0 - 180.0) + 540.0) % 360.0 - 180.0
        val lat = Math.toDegrees(2 * atan(exp(PI * (1 - 2 * y))) - PI / 2)
        cameraState = s.copy(center = Point.fromLngLat(lng, lat))
    }

    /** Where [point] lies in the view, in pixels; the camera's centre is the view's centre. */
    internal fun pixelFor(point: Point): Pair<Float, Float> {
        val s = cameraState
        val worldSize = TILE_SIZE * 2.0.pow(s.zoom)
        val wx = (projectX(point.longitude()) - projectX(s.center.longitude())) * worldSize
        val wy = (projectY(point.latitude()) - projectY(s.center.latitude())) * worldSize
        val b = Math.toRadians(s.bearing)
        val dx = wx * cos(b) + wy * sin(b)
        val dy = -wx * sin(b) + wy * cos(b)
        return (view.width / 2f + (dx * density).toFloat()) to (view.height / 2f + (dy * density).toFloat())
    }

    private fun viewWidthDp(): Double =
        if (view.width > 0) view.width / view.resources.displayMetrics.density.toDouble() else TILE_SIZE

    private fun viewHeightDp(): Double =
        if (view.height > 0) view.height / view.resources.displayMetrics.density.toDouble() else TILE_SIZE

    private companion object {
        const val TILE_SIZE = 512.0
        const val MAX_ZOOM = 22.0

        fun projectX(lng: Double): Double = (lng + 180.0) / 360.0

        fun projectY(lat: Double): Double {
            val clamped = lat.coerceIn(-85.0511287798, 85.0511287798)
            val r = Math.toRadians(clamped)
            return (1 - ln(tan(r) + 1 / cos(r)) / PI) / 2
        }
    }
}
