/*
 * The start (README "Run the app"): runs MainActivity under Robolectric against the server stand-in (through the job
 * tests' AppDriver) and takes what a user does, a step a line, from the file named by -Dconsole.script; prints the
 * texts on screen after each step. A JUnit class only so that surefire starts it in the Robolectric runner: its name
 * matches none of surefire's default includes, so plain `mvn test` does not run it.
 */
package com.example.beatmonkey.crystal.stubs.console

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.AppDriver
import com.example.beatmonkey.crystal.feature.share.ShareReceiverActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppConsole {
    private lateinit var app: AppDriver

    private fun step(line: String) {
        val (cmd, arg) = line.trim().split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
        when (cmd) {
            "tap" -> app.tap(arg, 0)
            "type" -> { // type <label> = <text>: the field with that label (or current text)
                val (label, value) = arg.split('=', limit = 2).map { it.trim() }
                app.type(label, value)
            }
            "scroll" -> { // scroll [up|down] [pixels]: the first scrollable node
                val p = arg.split(' ').filter { it.isNotEmpty() }
                app.scroll((p.getOrNull(1)?.toFloatOrNull() ?: 800f) * (if (p.firstOrNull() == "up") -1 else 1))
            }
            "back" -> app.back()
            "wait" -> app.idle(((arg.toDoubleOrNull() ?: 1.0) * 1000).toLong())
            "open" -> app.open(arg)
            "share" -> Robolectric.buildActivity(ShareReceiverActivity::class.java,
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg)).setup()
            "screenshot" -> {
                val v = app.activity.window.decorView
                val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(b))
                File(arg.ifEmpty { "screenshot.png" }).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            "texts" -> {}
            else -> error("unknown step \"$cmd\"")
        }
        app.idle(if (cmd == "wait") 0 else 1500)
    }

    @Test
    fun run() {
        val script = System.getProperty("console.script") ?: return
        app = AppDriver(user = if (System.getProperty("console.fresh", "true") == "true") null else "digger")
        app.idle(3000)
        println("== start\n  " + app.texts().joinToString(" | "))
        for (line in File(script).readLines()) {
            if (line.isBlank() || line.trimStart().startsWith("#")) continue
            val out = try { step(line); app.texts().joinToString(" | ") } catch (e: Exception) { "! ${e.message}" }
            println("> ${line.trim()}\n  $out")
        }
    }
}
