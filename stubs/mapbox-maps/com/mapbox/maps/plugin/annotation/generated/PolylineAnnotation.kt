// Plain stand-in for the Mapbox Maps SDK for Android: polyline annotations, their options and their manager.
package com.mapbox.maps.plugin.annotation.generated

import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.AnnotationManager
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

/**
 * Polylines are only listed in memory and never drawn on the map, as the SDK draws them; create
 * takes empty points and unset styling as they are, and calls no change hook.
 */
class PolylineAnnotationOptions {
    var points: List<Point> = emptyList()
        private set
    var lineWidth: Double? = null
        private set
    var lineOpacity: Double? = null
        private set
    var lineColor: String? = null
        private set

    fun withPoints(points: List<Point>): PolylineAnnotationOptions = apply { this.points = points.toList() }
    fun withLineWidth(lineWidth: Double): PolylineAnnotationOptions = apply { this.lineWidth = lineWidth }
    fun withLineOpacity(lineOpacity: Double): PolylineAnnotationOptions = apply { this.lineOpacity = lineOpacity }
    fun withLineColor(lineColor: String): PolylineAnnotationOptions = apply { this.lineColor = lineColor }
}

class PolylineAnnotation internal constructor(
    val id: Long,
    val points: List<Point>,
    val lineWidth: Double?,
    val lineOpacity: Double?,
    val lineColor: String?
)

class PolylineAnnotationManager internal constructor() :
    AnnotationManager<PolylineAnnotation, PolylineAnnotationOptions> {
    private val held = mutableListOf<PolylineAnnotation>()
    private var nextId = 0L

    override val annotations: List<PolylineAnnotation> get() = held.toList()

    override fun create(option: PolylineAnnotationOptions): PolylineAnnotation =
        PolylineAnnotation(nextId++, option.points, option.lineWidth, option.lineOpacity, option.lineColor)
            .also { held += it }

    override fun deleteAll() = held.clear()
}

fun AnnotationPlugin.createPolylineAnnotationManager(): PolylineAnnotationManager =
    add(PolylineAnnotationManager())
