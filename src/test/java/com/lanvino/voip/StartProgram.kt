package com.lanvino.voip

import android.app.Activity
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The host's part of starting the program (README: "Start"): Robolectric builds the application from the
 * manifest; this starts each service the program asks for and the launcher activity the manifest names, then
 * prints the visible screen's texts and writes a screenshot to target/start.png. Not a test: run by name only.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartProgram {

	@Test
	fun start() {
		val app = RuntimeEnvironment.getApplication()
		startRequestedServices()
		val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
		@Suppress("UNCHECKED_CAST")
		val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
		startRequestedServices()

		val root = activity.window.decorView
		println("Visible texts:")
		visibleTexts(root).forEach { println("  $it") }

		val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
		root.draw(Canvas(bitmap))
		val file = File("target/start.png")
		file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
		println("Screenshot: ${file.absolutePath}")
	}

	private fun startRequestedServices() {
		val app = shadowOf(RuntimeEnvironment.getApplication())
		while (true) {
			val intent = app.nextStartedService ?: return
			@Suppress("UNCHECKED_CAST")
			Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().startCommand(0, 1)
		}
	}

	private fun visibleTexts(view: View): List<String> = when {
		!view.isShown -> emptyList()
		view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
		view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
		else -> emptyList()
	}
}
