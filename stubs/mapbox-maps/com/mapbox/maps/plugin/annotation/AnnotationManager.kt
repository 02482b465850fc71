// Plain stand-in for the Mapbox Maps SDK for Android: a manager that holds the annotations created until deleteAll.
package com.mapbox.maps.plugin.annotation

interface AnnotationManager<A, O> {
    /** The annotations held now, in creation order. */
    val annotations: List<A>

    fun create(option: O): A

    fun deleteAll()
}
