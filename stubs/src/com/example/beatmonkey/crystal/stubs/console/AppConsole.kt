/*
 * The start (README "Run the app"): runs MainActivity under Robolectric against the server stand-in (through the job
 * tests' AppDriver) and takes what a user does, a step a line, from the file named by -Dconsole.script; prints the
 * texts on screen after each step. A JUnit class only so that surefire starts it in the Robolectric runner: its name
 * matches none of surefire's default includes, so plain `mvn test` does not run it.
 * It also does the device's part that Robolectric leaves out: WorkManager started (the start-up provider), queued work
 * run on the `work` step (the job scheduler), a clock that keeps with the time that passes (AppDriver.realClock), the
 * phone on Wi-Fi (AppDriver.onWifi), an audio output that plays nothing while paused ([AudioOutput]), and what the app
 * shows outside its window (toasts, notifications, activities started for the outside) printed after each step.
 */
package com.example.beatmonkey.crystal.stubs.console

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioTrack
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import com.example.beatmonkey.crystal.AppDriver
import com.example.beatmonkey.crystal.feature.share.ShareReceiverActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [AppConsole.AudioOutput::class, AppDriver.NetworkDns::class])
class AppConsole {
    private lateinit var app: AppDriver
    private val log = mutableListOf<String>()
    private var toastsSeen = 0
    private val notificationsSeen = mutableMapOf<String, String>()

    /** The shown TextViews of every window (plain Android views, as the visualizer's overlay), with their text (else
     *  their content description). */
    private fun views(): List<Pair<TextView, String>> {
        fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return app.windows().flatMap { walk(it) }.filterIsInstance<TextView>().filter { it.isShown }
            .mapNotNull { v -> (v.text?.toString()?.takeIf { it.isNotBlank() } ?: v.contentDescription?.toString())?.let { v to it } }
    }

    private fun texts() = app.texts() + views().map { it.second }

    /** A view with exactly that text is clicked, else a Compose node (AppDriver.tap), else a view that contains it. */
    private fun tap(text: String) {
        views().lastOrNull { it.second == text }?.let { it.first.performClick(); return }
        try { app.tap(text, 0) } catch (e: IllegalStateException) {
            (views().lastOrNull { it.second.contains(text, true) } ?: throw e).first.performClick()
        }
    }

    /** What appeared outside the app's window since the last step: toasts, notifications posted or changed, activities
     *  started (a chooser by the intent it offers). */
    private fun outside(): List<String> {
        val out = mutableListOf<String>()
        val toasts = shadowOf(app.app).shownToasts
        toasts.drop(toastsSeen).forEach { t: Toast ->
            out += "toast: " + ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }.get(Shadow.extract<ShadowToast>(t))
        }
        toastsSeen = toasts.size
        for (s in app.app.getSystemService(NotificationManager::class.java)!!.activeNotifications) {
            val e = s.notification.extras
            val line = listOfNotNull(e.getCharSequence(Notification.EXTRA_TITLE), e.getCharSequence(Notification.EXTRA_TEXT))
                .filter { it.isNotBlank() }.joinToString(" · ").replace('\n', ' ') +
                s.notification.actions.orEmpty().joinToString("") { " [${it.title}]" }
            if (notificationsSeen.put("${s.id}/${s.tag}", line) != line) out += "notification: $line"
        }
        generateSequence { shadowOf(app.app).nextStartedActivity }.forEach { i ->
            val chooser = i.action == Intent.ACTION_CHOOSER
            val shown = if (chooser) i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: i else i
            out += (if (chooser) "chooser: " else "activity: ") + listOfNotNull(shown.action, shown.dataString,
                shown.getStringExtra(Intent.EXTRA_TEXT)?.let { "text \"${it.replace('\n', ' ')}\"" }, shown.component?.className).joinToString(" ")
        }
        return out
    }

    /** Runs the unfinished work the app queued, as the job scheduler does once its constraints hold, and keeps its
     *  result as WorkManager does (work that asks for a retry stays queued). */
    private fun work() {
        val dao = WorkManagerImpl.getInstance(app.app).workDatabase.workSpecDao()
        val queued = app.unfinishedWork().filter { it.state == WorkInfo.State.ENQUEUED }
        for (spec in queued) {
            val result = app.runWork(spec)
            val state = when (result) {
                is ListenableWorker.Result.Success -> WorkInfo.State.SUCCEEDED
                is ListenableWorker.Result.Failure -> WorkInfo.State.FAILED
                else -> WorkInfo.State.ENQUEUED
            }
            runBlocking(Dispatchers.IO) { dao.setState(state, spec.id) }
            log += "work ${spec.workerClassName.substringAfterLast('.')}: $result"
        }
        if (queued.isEmpty()) log += "work: none queued"
    }

    private fun step(line: String) {
        val (cmd, arg) = line.trim().split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
        when (cmd) {
            "tap" -> tap(arg)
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
            "work" -> work()
            "action" -> { // action TITLE: the user taps that action of a notification (the newest that has it)
                val actions = app.app.getSystemService(NotificationManager::class.java)!!.activeNotifications
                    .sortedByDescending { it.postTime }.flatMap { it.notification.actions.orEmpty().toList() }
                (actions.firstOrNull { it.title.toString() == arg } ?: error("no notification action \"$arg\"")).actionIntent.send()
            }
            "screenshot" -> {
                val v = app.activity.window.decorView
                val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(b))
                File(arg.ifEmpty { "screenshot.png" }).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            "texts" -> {}
            else -> error("unknown step \"$cmd\"")
        }
        if (cmd != "wait") app.idle(1500)
    }

    @Test
    fun run() {
        val script = System.getProperty("console.script") ?: return
        // The device's part at start: notifications allowed (the user's answer when the app asks), WorkManager started
        // in the app's own process, as its start-up provider does, the phone on Wi-Fi, and its clock keeping time.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppDriver.startWorkManager()
        AppDriver.onWifi()
        app = AppDriver(user = if (System.getProperty("console.fresh", "true") == "true") null else "digger")
        app.realClock = true
        app.idle(3000)
        println("== start\n" + outside().joinToString("") { "  $it\n" } + "  " + texts().joinToString(" | "))
        for (line in File(script).readLines()) {
            if (line.isBlank() || line.trimStart().startsWith("#")) continue
            log.clear()
            val out = try { step(line); texts().joinToString(" | ") } catch (e: Exception) { "! ${e.message}" }
            println("> ${line.trim()}\n" + (log + outside()).joinToString("") { "  $it\n" } + "  $out")
        }
    }

    /** The phone's audio output. Robolectric's plays what it is given at once, even while paused: the player, paused to
     *  wait for data, found all it wrote since already played and nothing pending, and stayed buffering. A phone's
     *  plays nothing while paused, and what it holds is played once it plays (or plays out after stop). */
    @Implements(AudioTrack::class)
    class AudioOutput : ShadowAudioTrack() {
        @RealObject private lateinit var track: AudioTrack
        private var head = 0

        @Implementation override fun getPlaybackHeadPosition(): Int = super.getPlaybackHeadPosition().let { all ->
            (if (track.playState == AudioTrack.PLAYSTATE_PAUSED) minOf(head, all) else all).also { head = it }
        }
    }
}
