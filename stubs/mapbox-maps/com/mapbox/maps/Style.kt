// Plain stand-in for the Mapbox Maps SDK for Android: a loaded style (only its URI is kept; nothing is fetched).
package com.mapbox.maps

class Style internal constructor(val styleURI: String)
