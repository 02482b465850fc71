// Plain stand-in for the Mapbox Maps SDK for Android: point annotations, their options and their manager.
package com.mapbox.maps.plugin.annotation.generated

import android.graphics.Bitmap
import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.AnnotationManager
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

/**
 * Annotations are only listed in memory and never drawn on the map, as the SDK's manager draws
 * them; each create and deleteAll calls the plugin's onChange.
 */
class PointAnnotationOptions {
    var point: Point? = null
        private set
    var iconImage: Bitmap? = null
        private set

    fun withPoint(point: Point): PointAnnotationOptions = apply { this.point = point }
    fun withIconImage(iconImage: Bitmap): PointAnnotationOptions = apply { this.iconImage = iconImage }
}

class PointAnnotation internal constructor(
    val id: Long,
    val point: Point,
    val iconImage: Bitmap?
) {
    val geometry: Point get() = point
}

class PointAnnotationManager internal constructor(private val onChange: () -> Unit) :
    AnnotationManager<PointAnnotation, PointAnnotationOptions> {
    private val held = mutableListOf<PointAnnotation>()
    private var nextId = 0L

    override val annotations: List<PointAnnotation> get() = held.toList()

    override fun create(option: PointAnnotationOptions): PointAnnotation {
        val point = requireNotNull(option.point) { "PointAnnotationOptions needs a point" }
        return PointAnnotation(nextId++, point, option.iconImage).also { held += it; onChange() }
    }

    override fun deleteAll() {
        held.clear()
        onChange()
    }
}

fun AnnotationPlugin.createPointAnnotationManager(): PointAnnotationManager =
    add(PointAnnotationManager(onChange))
