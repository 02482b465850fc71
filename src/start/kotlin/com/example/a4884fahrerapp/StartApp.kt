package com.example.a4884fahrerapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.InitializationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.server.StubServer

/**
 * The start example (`mvn -Pstart test`, not part of the normal test run): does the Android host's
 * part for one run of the app under Robolectric. It starts the stub servers, does what Android does
 * at process start (process name, the manifest's androidx.startup provider), launches MainActivity,
 * lets it settle, writes a screenshot to target/start-screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        StubServer().start().use {
            val app = RuntimeEnvironment.getApplication()
            app.applicationInfo.processName = app.packageName
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")

            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            repeat(30) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                Thread.sleep(50)
            }

            val root = activity.window.decorView
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            val file = File("target/start-screen.png")
            file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }

            println("== Bildschirm (${root.width}x${root.height}), Screenshot: ${file.absolutePath}")
            composeRoots(root).forEach { printTexts(it.semanticsOwner.unmergedRootSemanticsNode) }
        }
    }

    private fun composeRoots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach { printTexts(it) }
    }
}
