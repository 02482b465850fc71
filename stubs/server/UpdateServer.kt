// Stand-in for the update server on updates.example: /apk/update.php describes the offered build,
// with size and SHA-256 computed from the placeholder APK file that /apk/app-<build>.apk serves.
package stubs.server

import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class UpdateServer(private val dir: File) {

    /** The offered version; a test sets them above or below the app's own (versionCode 1). */
    @Volatile var version: String = "1.0"
    @Volatile var build: Int = 1

    fun info(): JsonObject {
        val build = build
        val apk = apkFile(build, version)
        val bytes = apk.readBytes()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val url = "https://$HOST/apk/${apk.name}"
        return buildJsonObject {
            put("version", version)
            put("build", build)
            put("apk_url", url)
            put("direct_url", url)
            put("sha256", sha256)
            put("size_bytes", bytes.size.toLong())
        }
    }

    /** The bytes of a file that [info] has offered, or null. */
    fun apk(name: String): ByteArray? =
        File(dir, name).takeIf { name.matches(Regex("app-\\d+\\.apk")) && it.isFile }?.readBytes()

    // A few bytes, not an installable package; rewritten when the version of that build changes.
    private fun apkFile(build: Int, version: String): File {
        dir.mkdirs()
        val file = File(dir, "app-$build.apk")
        val text = "Platzhalter-APK der Stub-Server: version=$version build=$build\n"
        if (!file.isFile || file.readText() != text) file.writeText(text)
        return file
    }

    companion object {
        const val HOST = "updates.example"
    }
}
