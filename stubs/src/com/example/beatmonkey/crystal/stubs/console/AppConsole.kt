/*
 * The start (README "Run the app"): runs MainActivity under Robolectric against the server stand-in and takes what a
 * user does, a step a line, from the file named by -Dconsole.script; prints the texts on screen after each step.
 * A JUnit class only so that surefire starts it in the Robolectric runner: its name matches none of surefire's
 * default includes, so plain `mvn test` does not run it.
 */
package com.example.beatmonkey.crystal.stubs.console

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.beatmonkey.crystal.MainActivity
import com.example.beatmonkey.crystal.PlaybackService
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.feature.share.ShareReceiverActivity
import com.example.beatmonkey.crystal.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppConsole {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun rootNode() = root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode

    private fun own(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    private fun texts(n: SemanticsNode): List<String> = own(n) + n.children.flatMap { texts(it) }
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    /** Runs the main looper for [ms] (real time: the stand-in server and the app's threads answer meanwhile). */
    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) } while (System.currentTimeMillis() < end)
    }

    /** The node whose own text is [text] (else contains it; the last in tree order, i.e. the one on top), nearest up
     *  the tree with [action]. */
    private fun find(text: String, action: (SemanticsNode) -> Boolean): SemanticsNode {
        val nodes = all(rootNode())
        val hit = nodes.lastOrNull { n -> own(n).any { it == text } } ?: nodes.lastOrNull { n -> own(n).any { it.contains(text, true) } }
            ?: error("no \"$text\" on screen")
        var n: SemanticsNode? = hit
        while (n != null && !action(n)) n = n.parent
        return n ?: error("\"$text\" can't be acted on")
    }

    private fun step(line: String) {
        val (cmd, arg) = line.trim().split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
        when (cmd) {
            "tap" -> { // the click action of the text's node (or of one above it), else a touch at the text's centre
                val n = runCatching { find(arg) { SemanticsActions.OnClick in it.config } }.getOrNull()
                if (n != null) n.config[SemanticsActions.OnClick].action!!() else {
                    val c = find(arg) { true }.boundsInWindow.center
                    val t = android.os.SystemClock.uptimeMillis()
                    for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, a, c.x, c.y, 0))
                }
            }
            "type" -> { // type <label> = <text>: the field with that label (or current text)
                val (label, value) = arg.split('=', limit = 2).map { it.trim() }
                val field = all(rootNode()).firstOrNull { SemanticsActions.SetText in it.config && label in texts(it) }
                    ?: find(label) { SemanticsActions.SetText in it.config }
                field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
            }
            "scroll" -> { // scroll [up|down] [pixels]: the first scrollable node
                val p = arg.split(' ').filter { it.isNotEmpty() }
                val px = (p.getOrNull(1)?.toFloatOrNull() ?: 800f) * (if (p.firstOrNull() == "up") -1 else 1)
                all(rootNode()).first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!(0f, px)
            }
            "back" -> activity.onBackPressedDispatcher.onBackPressed()
            "wait" -> idle(((arg.toDoubleOrNull() ?: 1.0) * 1000).toLong())
            "open" -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(arg))) // singleTask: a new intent
            "share" -> Robolectric.buildActivity(ShareReceiverActivity::class.java,
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, arg)).setup()
            "screenshot" -> {
                val v = activity.window.decorView
                val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(b))
                File(arg.ifEmpty { "screenshot.png" }).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            "texts" -> {}
            else -> error("unknown step \"$cmd\"")
        }
        idle(if (cmd == "wait") 0 else 1500)
    }

    @Test
    fun run() {
        val script = System.getProperty("console.script") ?: return
        StubServer.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // the media controller binds the real playback service (Robolectric binds nothing unless told)
        val cn = ComponentName(app, PlaybackService::class.java)
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(cn,
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn)))
        NavidromeClient.init(app)
        if (System.getProperty("console.fresh", "true") == "true") runBlocking { NavidromeClient.preferencesManager.clearCredentials() }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(3000)
        println("== start\n  " + texts(rootNode()).joinToString(" | "))
        for (line in File(script).readLines()) {
            if (line.isBlank() || line.trimStart().startsWith("#")) continue
            val out = try { step(line); texts(rootNode()).joinToString(" | ") } catch (e: Exception) { "! ${e.message}" }
            println("> ${line.trim()}\n  $out")
        }
    }
}
