// Plain stand-in for the Mapbox Maps SDK for Android: the annotation plugin, which keeps the managers made from it.
package com.mapbox.maps.plugin.annotation

import com.mapbox.maps.MapView

class AnnotationPlugin internal constructor(internal val onChange: () -> Unit) {
    private val created = mutableListOf<AnnotationManager<*, *>>()

    /** The managers created from this plugin, oldest first. */
    val managers: List<AnnotationManager<*, *>> get() = created.toList()

    internal fun <M : AnnotationManager<*, *>> add(manager: M): M = manager.also { created += it }
}

val MapView.annotations: AnnotationPlugin
    get() = annotationPlugin
