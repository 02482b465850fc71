// Plain stand-in for the Mapbox Maps SDK for Android: the map view. It draws only a plain background
// with the point annotations' icons and the puck's image at their places (no tiles, no lines),
// keeps what it is handed (camera, style, annotations, location provider, listeners) and runs the
// callbacks registered on it.
package com.mapbox.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.mapbox.maps.plugin.annotation.AnnotationPlugin
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.compass.CompassPlugin
import com.mapbox.maps.plugin.gestures.GesturesPlugin
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin
import com.mapbox.maps.plugin.viewport.ViewportPlugin
import kotlin.math.hypot

class MapView(context: Context, mapInitOptions: MapInitOptions) : FrameLayout(context) {

    val mapboxMap: MapboxMap = MapboxMap(this, mapInitOptions.cameraOptions)

    internal val annotationPlugin: AnnotationPlugin = AnnotationPlugin(onChange = { invalidate() })
    internal val locationPlugin: LocationComponentPlugin =
        LocationComponentPlugin(onPuckMoved = { viewportPlugin.onPuckMoved(); invalidate() })
    internal val viewportPlugin: ViewportPlugin = ViewportPlugin(mapboxMap, locationPlugin)
    internal val gesturesPlugin: GesturesPlugin = GesturesPlugin(this)
    internal val compassPlugin: CompassPlugin = CompassPlugin()
    internal val scaleBarPlugin: ScaleBarPlugin = ScaleBarPlugin()

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var tracking = false
    private var dragging = false
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f

    init {
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xDC))
        setWillNotDraw(false)
    }

    /** Each point annotation's icon and the puck's top image, centred on their points. */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val icons = annotationPlugin.managers.filterIsInstance<PointAnnotationManager>()
            .flatMap { m -> m.annotations.mapNotNull { a -> a.iconImage?.let { a.point to it } } }
        val puck = locationPlugin.puckPosition?.let { p -> locationPlugin.settings.locationPuck.topImage?.let { p to it.bitmap } }
        (icons + listOfNotNull(puck)).forEach { (point, image) ->
            val (x, y) = mapboxMap.pixelFor(point)
            canvas.drawBitmap(image, x - image.width / 2f, y - image.height / 2f, null)
        }
    }

    fun onStart() {}

    fun onStop() {}

    /** Lets go of the location provider; the view is not used afterwards. */
    fun onDestroy() {
        locationPlugin.releaseProvider()
    }

    /** Takes all the space it is offered, like a view with a match_parent surface inside. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        )
    }

    /** A one-finger drag beyond the touch slop is a move gesture: begin, move (per event), end. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                tracking = true
                dragging = false
                downX = event.x; downY = event.y
                lastX = event.x; lastY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!tracking) return false
                if (!dragging) {
                    if (hypot(event.x - downX, event.y - downY) < touchSlop) return true
                    dragging = gesturesPlugin.beginMove()
                    if (!dragging) { tracking = false; return true }
                }
                gesturesPlugin.move(event.x - lastX, event.y - lastY)
                lastX = event.x; lastY = event.y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) gesturesPlugin.endMove()
                tracking = false
                dragging = false
            }
        }
        return true
    }
}
