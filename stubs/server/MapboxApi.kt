// Stand-in for the Mapbox web APIs on api.mapbox.com: Directions answers the straight line through
// the requested coordinates (polyline6, haversine metres); Static Images answers a plain PNG of the
// requested size (no map is rendered).
package stubs.server

import com.mapbox.geojson.Point
import com.mapbox.geojson.utils.PolylineUtils
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject

object MapboxApi {

    const val HOST = "api.mapbox.com"
    private const val EARTH_RADIUS_M = 6371008.8
    /**
     * The real Directions API takes durations from road data; here every route is timed at a flat
     * 30 km/h, so 1000 m gives 120.0 s.
     */
    private const val SPEED_M_PER_S = 30 / 3.6

    /**
     * [path] is /directions/v5/{user}/{profile}/{lon,lat;lon,lat...}. Null means the coordinates
     * are not valid.
     */
    fun directions(path: String): JsonObject? {
        val coords = path.substringAfterLast('/').removeSuffix(".json")
        val points = coords.split(';').map { pair ->
            val parts = pair.split(',')
            val lon = parts.getOrNull(0)?.toDoubleOrNull()
            val lat = parts.getOrNull(1)?.toDoubleOrNull()
            if (parts.size != 2 || lon == null || lat == null || lon !in -180.0..180.0 || lat !in -90.0..90.0) {
                return null
            }
            Point.fromLngLat(lon, lat)
        }
        if (points.size < 2) return null
        val distance = points.zipWithNext { a, b -> haversine(a, b) }.sum()
        return buildJsonObject {
            put("code", "Ok")
            putJsonArray("routes") {
                addJsonObject {
                    put("geometry", PolylineUtils.encode(points, 6))
                    put("distance", round1(distance))
                    put("duration", round1(distance / SPEED_M_PER_S))
                }
            }
        }
    }

    /**
     * [path] ends in {width}x{height} or {width}x{height}@2x, as in
     * /styles/v1/mapbox/light-v11/static/{overlays}/{lon},{lat},{zoom},{bearing}/320x200@2x.
     * Null means no valid size.
     */
    fun staticImage(path: String): ByteArray? {
        val size = Regex("(\\d+)x(\\d+)(@2x)?").matchEntire(path.substringAfterLast('/')) ?: return null
        val scale = if (size.groupValues[3].isEmpty()) 1 else 2
        val width = size.groupValues[1].toInt()
        val height = size.groupValues[2].toInt()
        if (width !in 1..1280 || height !in 1..1280) return null
        val dark = path.contains("dark")
        return png(width * scale, height * scale, if (dark) 0x343332 else 0xEEECE7)
    }

    private fun haversine(a: Point, b: Point): Double {
        val lat1 = Math.toRadians(a.latitude())
        val lat2 = Math.toRadians(b.latitude())
        val dLat = lat2 - lat1
        val dLon = Math.toRadians(b.longitude() - a.longitude())
        val h = sin(dLat / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(h))
    }

    private fun round1(value: Double) = (value * 10).roundToLong() / 10.0

    /** A PNG of one colour: 8-bit RGB, each row filter 0, one IDAT chunk. */
    private fun png(width: Int, height: Int, rgb: Int): ByteArray {
        val row = ByteArray(1 + width * 3)
        for (x in 0 until width) {
            row[1 + x * 3] = (rgb shr 16).toByte()
            row[2 + x * 3] = (rgb shr 8).toByte()
            row[3 + x * 3] = rgb.toByte()
        }
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { out -> repeat(height) { out.write(row) } }

        val header = ByteArrayOutputStream()
        DataOutputStream(header).apply {
            writeInt(width)
            writeInt(height)
            writeByte(8) // bit depth
            writeByte(2) // colour type RGB
            writeByte(0) // compression
            writeByte(0) // filter
            writeByte(0) // no interlace
        }

        val file = ByteArrayOutputStream()
        val out = DataOutputStream(file)
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        for ((type, data) in listOf("IHDR" to header.toByteArray(), "IDAT" to pixels.toByteArray(), "IEND" to ByteArray(0))) {
            val typeBytes = type.toByteArray(Charsets.US_ASCII)
            val crc = CRC32().apply { update(typeBytes); update(data) }
            out.writeInt(data.size)
            out.write(typeBytes)
            out.write(data)
            out.writeInt(crc.value.toInt())
        }
        return file.toByteArray()
    }
}
