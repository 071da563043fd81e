package com.example.beatmonkey.crystal

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.provider.Settings
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import com.example.beatmonkey.crystal.data.NavidromeClient
import com.example.beatmonkey.crystal.util.CoreSessionManager
import com.example.beatmonkey.crystal.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs the app as a user does, for the job tests and the console: the server stand-in, the real PlaybackService bound
 * for the media controller, MainActivity under Robolectric. [close] destroys both (one media session id per process).
 * Animations off (a device setting), and infinite frame loops held, as the Compose test rule holds them: the spinning
 * records and a popup's per-frame position poll would otherwise never let the looper idle.
 */
@OptIn(InternalComposeUiApi::class)
class AppDriver(val user: String? = "digger", val password: String = "crate-digger", intent: Intent? = null) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val service: ServiceController<PlaybackService>
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private val recomposers: WindowRecomposerFactory

    init {
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        recomposers = WindowRecomposerPolicy.getAndSetFactory { it.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation() }) }
        // Each test has its own Application: the auth session singleton of an earlier test (its prefs, a revoked
        // marker) must not outlive it.
        CoreSessionManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        StubServer.start()
        val cn = ComponentName(app, PlaybackService::class.java)
        service = Robolectric.buildService(PlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(cn,
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn)))
        NavidromeClient.init(app)
        runBlocking {
            if (user == null) NavidromeClient.preferencesManager.clearCredentials()
            else NavidromeClient.preferencesManager.saveCredentials("https://music.example", user, password)
        }
        controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java).setup()
        else Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    fun close() {
        controller.pause().stop().destroy()
        service.destroy()
        WindowRecomposerPolicy.setFactory(recomposers)
    }

    private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /** The root view of every window on screen: the activity's, then dialogs and popups on top. */
    fun windows(): List<View> =
        (listOf(activity.window.decorView) + Class.forName("android.view.WindowManagerGlobal").let { c ->
            val g = c.getMethod("getInstance").invoke(null)
            (c.getDeclaredField("mViews").apply { isAccessible = true }.get(g) as List<*>).filterIsInstance<View>() }).distinct()

    /** The semantics roots of every window on screen, laid out (lazy lists compose new rows on layout). */
    fun roots(): List<SemanticsNode> =
        windows().mapNotNull { v -> root(v)?.let { it.measureAndLayoutForTest(); it.semanticsOwner.unmergedRootSemanticsNode } }

    fun own(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    private fun texts(n: SemanticsNode): List<String> = own(n) + n.children.flatMap { texts(it) }
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
    fun nodes() = roots().flatMap { all(it) }

    /** Every text and content description on screen, in tree order. */
    fun texts(): List<String> = roots().flatMap { texts(it) }

    /** The clock keeps with the time that passes, as a phone's (the console): each [idle] moves it on by the real time
     *  since the last, and frames come at their times. Else it stands still, and Robolectric's choreographer moves it
     *  a frame on for each frame asked for, as fast as the main thread draws (hours ahead while a record spins). */
    var realClock = false
        set(on) { field = on; ShadowChoreographer.setPaused(on); ticked = System.nanoTime() }
    private var ticked = 0L

    /** Runs the main looper for [ms] of real time (the stand-in server and the app's threads answer meanwhile). */
    fun idle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        do {
            if (realClock) System.nanoTime().let { now -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - ticked)); ticked = now }
            else shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }

    /** Waits (up to [timeoutMs]: a fresh JVM on a loaded machine is slow at first) until [check] holds; fails with the screen's texts. */
    fun <T : Any> await(what: String, timeoutMs: Long = 45_000, check: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle(100)
            runCatching(check).getOrNull()?.let { return it }
        }
        error("timed out waiting for $what; screen: ${texts()}")
    }

    /** [await] for the player: the clock moves as it waits, since the player's next step (and a load retry) is a
     *  message for a later time, which Robolectric's fixed clock never lets run once the load has gone quiet. */
    fun <T : Any> awaitPlayer(what: String, check: () -> T?): T =
        await(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); check() }

    /** Waits until the screen shows a text equal to (else containing) [text]. */
    fun waitFor(text: String, timeoutMs: Long = 45_000): List<String> =
        await("\"$text\"", timeoutMs) { texts().takeIf { s -> s.any { it == text || it.contains(text, true) } } }

    /** The node whose own text is [text] (else contains it; the last in tree order, the one on top), nearest up the
     *  tree with [action]. */
    private fun find(text: String, action: (SemanticsNode) -> Boolean): SemanticsNode {
        val nodes = nodes()
        val hit = nodes.lastOrNull { n -> own(n).any { it == text } } ?: nodes.lastOrNull { n -> own(n).any { it.contains(text, true) } }
            ?: error("no \"$text\" on screen: ${texts()}")
        var n: SemanticsNode? = hit
        while (n != null && !action(n)) n = n.parent
        return n ?: error("\"$text\" can't be acted on")
    }

    /** The click action of the text's node (or of one above it), else a touch at the text's centre. */
    fun tap(text: String, settleMs: Long = 1000) {
        val n = runCatching { find(text) { SemanticsActions.OnClick in it.config } }.getOrNull()
        if (n != null) n.config[SemanticsActions.OnClick].action!!() else {
            val c = find(text) { true }.boundsInWindow.center
            val t = android.os.SystemClock.uptimeMillis()
            for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, a, c.x, c.y, 0))
        }
        idle(settleMs)
    }

    /** The long-click action of the text's node (or of one above it). */
    fun longTap(text: String) {
        find(text) { SemanticsActions.OnLongClick in it.config }.config[SemanticsActions.OnLongClick].action!!()
        idle(1000)
    }

    /** Types [value] into the field labelled [label] (or showing it). */
    fun type(label: String, value: String) {
        val field = nodes().firstOrNull { SemanticsActions.SetText in it.config && label in texts(it) }
            ?: find(label) { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle(500)
    }

    /** Scrolls the first scrollable node by [px] (negative: up). */
    fun scroll(px: Float = 800f) {
        nodes().first { SemanticsActions.ScrollBy in it.config }.config[SemanticsActions.ScrollBy].action!!(0f, px)
        idle(1000)
    }

    fun back() { activity.onBackPressedDispatcher.onBackPressed(); idle(1000) }

    /** A link opened from outside: MainActivity is singleTask, so it arrives as a new intent. */
    fun open(uri: String) { controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri))); idle(1500) }

    /** The unfinished work the app queued, as WorkManager stored it (Room: off the main thread). */
    fun unfinishedWork(): List<WorkSpec> = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
        .let { dao -> runBlocking(Dispatchers.IO) { dao.getAllUnfinishedWork().mapNotNull { dao.getWorkSpec(it) } } }

    /** The first unfinished work the app queued that [matches], once it is stored. */
    fun queuedWork(what: String, matches: (WorkSpec) -> Boolean): WorkSpec = await(what) { unfinishedWork().firstOrNull(matches) }

    /** Runs [spec] as WorkManager's runner would once its constraints hold (Robolectric runs no scheduled work): the worker
     *  made by the configured factory, started, its result awaited. */
    fun runWork(spec: WorkSpec): ListenableWorker.Result = WorkManagerImpl.getInstance(app).let { wm ->
        val params = WorkerParameters(UUID.fromString(spec.id), spec.input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            wm.configuration.executor, wm.configuration.workerCoroutineContext, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor), WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
        val result = wm.configuration.workerFactory.createWorkerWithDefaultFallback(app, spec.workerClassName, params)!!.startWork()
        await("the worker ${spec.workerClassName}", 60_000) { result.takeIf { it.isDone }?.get() }
    }

    /** Robolectric's Network resolves names through a hidden InetAddress method the JVM lacks: the host's resolver does
     *  it (the download client resolves through the Wi-Fi network it is bound to). Shadows of a class's or the console's
     *  @Config, with [onWifi]. */
    @Implements(android.net.Network::class)
    class NetworkDns : ShadowNetwork() {
        @Implementation fun getAllByName(host: String): Array<java.net.InetAddress> = java.net.InetAddress.getAllByName(host)
    }

    companion object {
        /** The phone at home on Wi-Fi: the active network (Robolectric's has no Wi-Fi transport) gets Wi-Fi and internet. */
        fun onWifi() {
            val cm = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)!!
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI); shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            })
        }

        /** WorkManager started afresh for this test's application, as the app's start-up provider does on a device
         *  (Robolectric runs no content providers; WorkManager keeps its instance in statics). */
        fun startWorkManager() {
            listOf("sDefaultInstance", "sDelegatedInstance").forEach {
                WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
            }
            WorkManager.initialize(ApplicationProvider.getApplicationContext(), Configuration.Builder().build())
        }
    }
}
