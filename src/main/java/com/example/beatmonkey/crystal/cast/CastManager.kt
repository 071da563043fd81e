/*
 * Keeps a single process-wide Cast controller: it gets the shared CastContext, builds a media3
 * CastPlayer with a CastMediaItemConverter, and publishes casting state, device name and error
 * text as StateFlows. init must run first. It tears down any earlier setup, registers a cast-state
 * listener, a session listener and a player availability listener, and after each of these events
 * it reattaches or detaches the session's RemoteMediaClient. Status, queue and metadata callbacks
 * from that client go through dispatchGate before reaching the single RemoteMediaObserver, while
 * errors and progress go straight to it. castContext, castPlayer, itemConverter and
 * attachedRemoteMediaClient are shared by every method, and release clears them all.
 */
package com.example.beatmonkey.crystal.cast

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.MediaItem

import com.example.beatmonkey.crystal.util.DebugLogger
import com.example.beatmonkey.crystal.util.Sanitizer
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CastManager {
    private const val TAG = "CastManager"

    /**
     * Null until init gets the shared instance and again after release, so every later step that
     * reads it stops early when it is null.
     */
    private var castContext: CastContext? = null
    private var sessionManagerListener: SessionManagerListener<CastSession>? = null

    /**
     * Posts work onto the main thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * The gate is handed a way to post work to the main thread and a supplier that reads the
     * current session's client at call time. It is told of each attach and detach and also decides
     * whether replaceCastPlayerIfSafe may act.
     */
    private val dispatchGate = CastRemoteDispatchGate<RemoteMediaClient>(
        { runnable: Runnable -> mainHandler.post(runnable) },
        { remoteMediaClient },
    )

    /**
     * Only setCastPlaybackActive(true) ever sets this to true. Every session failure, end,
     * suspension, unavailability, init and release sets it back to false.
     */
    private val _isCasting = MutableStateFlow(false)
    val isCasting: StateFlow<Boolean> = _isCasting.asStateFlow()

    private val _castDeviceName = MutableStateFlow<String?>(null)
    val castDeviceName: StateFlow<String?> = _castDeviceName.asStateFlow()

    /**
     * Set only through reportError and cleared when a session starts, resumes or becomes
     * available.
     */
    private val _castErrorMessage = MutableStateFlow<String?>(null)
    val castErrorMessage: StateFlow<String?> = _castErrorMessage.asStateFlow()

    /**
     * Only one observer is held at a time. It must be set before init to hear about the first
     * player through onCastPlayerChanged.
     */
    interface RemoteMediaObserver {
        fun onRemoteStatusUpdated(remoteMediaClient: RemoteMediaClient)
        fun onRemoteProgressUpdated(
            remoteMediaClient: RemoteMediaClient,
            progressMs: Long,
            durationMs: Long,
        )

        /** Called before the cast session ends. */
        fun onBeforeCastSessionEnd(remoteMediaClient: RemoteMediaClient?)

        /**
         * Called after the active local [CastPlayer] instance changes (init or replace, or null on
         * release), so observers can listen on the current player after it is recreated.
         */
        fun onCastPlayerChanged(castPlayer: CastPlayer?) {}
        fun onRemoteMediaError(remoteMediaClient: RemoteMediaClient, error: MediaError)
    }

    private var remoteMediaObserver: RemoteMediaObserver? = null
    /**
     * The client whose callbacks are currently registered. It can differ from remoteMediaClient
     * when the session changes before the next detach.
     */
    private var attachedRemoteMediaClient: RemoteMediaClient? = null
    private val remoteMediaCallback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() {
            // Callbacks are dropped when nothing is attached or when the attached client is no
            // longer the current session's client, so a stale client never reaches the observer.
            val rmc = attachedRemoteMediaClient ?: return
            if (rmc !== remoteMediaClient) return
            // The client goes to the gate together with a callback, and the observer only receives
            // the client the gate passes back.
            dispatchGate.schedulePostStatusEvaluation(rmc) { checked ->
                remoteMediaObserver?.onRemoteStatusUpdated(checked)
            }
        }

        override fun onQueueStatusUpdated() {
            val rmc = attachedRemoteMediaClient ?: return
            if (rmc !== remoteMediaClient) return
            dispatchGate.schedulePostStatusEvaluation(rmc) { checked ->
                remoteMediaObserver?.onRemoteStatusUpdated(checked)
            }
        }

        override fun onMetadataUpdated() {
            val rmc = attachedRemoteMediaClient ?: return
            if (rmc !== remoteMediaClient) return
            dispatchGate.schedulePostStatusEvaluation(rmc) { checked ->
                remoteMediaObserver?.onRemoteStatusUpdated(checked)
            }
        }

        override fun onMediaError(error: MediaError) {
            val rmc = attachedRemoteMediaClient ?: return
            if (rmc !== remoteMediaClient) return
            // Errors skip the gate and reach the observer at once, on whatever thread the callback
            // runs.
            remoteMediaObserver?.onRemoteMediaError(rmc, error)
        }
    }

    /**
     * The same stale-client guards as the callback apply here, and progress goes straight to the
     * observer.
     */
    private val remoteProgressListener = RemoteMediaClient.ProgressListener { progressMs, durationMs ->
        val rmc = attachedRemoteMediaClient ?: return@ProgressListener
        if (rmc !== remoteMediaClient) return@ProgressListener
        remoteMediaObserver?.onRemoteProgressUpdated(rmc, progressMs, durationMs)
    }

    fun setRemoteMediaObserver(observer: RemoteMediaObserver?) {
        remoteMediaObserver = observer
    }

    /**
     * Read fresh from the session manager on every access. It is null when init has not run, after
     * release, or when no session exists.
     */
    val remoteMediaClient: RemoteMediaClient?
        get() = castContext?.sessionManager?.currentCastSession?.remoteMediaClient

    private var castStateListener: CastStateListener? = null
    /**
     * Null before init, after init fails, after release, and briefly while replaceCastPlayerIfSafe
     * swaps players.
     */
    var castPlayer: CastPlayer? = null
        private set

    /** Set before [CastPlayer] is constructed; also used by [toMediaQueueItems]. */
    private var itemConverter: CastMediaItemConverter? = null

    /**
     * Stored rather than captured, so a player rebuilt by replaceCastPlayerIfSafe still calls the
     * callbacks from the latest init.
     */
    private var onCastAvailableCallback: ((CastPlayer) -> Unit)? = null
    private var onCastUnavailableCallback: (() -> Unit)? = null

    fun init(
        context: Context,
        onCastAvailable: (CastPlayer) -> Unit,
        onCastUnavailable: () -> Unit,
    ) {
        val appContext = context.applicationContext
        // All Cast calls run inside this block so that it can be executed directly on the main
        // thread or posted there.
        val initBlock = {
            try {
                // Removes the listeners, client and player from any earlier init so a repeated
                // call does not register everything twice.
                detachListeners()
                detachRemoteMediaClient()
                releaseCurrentCastPlayer()

                onCastAvailableCallback = onCastAvailable
                onCastUnavailableCallback = onCastUnavailable

                castContext = CastContext.getSharedInstance(appContext)
                val ctx = castContext!!
                itemConverter = CastMediaItemConverter()
                val player = createCastPlayer(ctx, itemConverter!!)
                castPlayer = player
                // Observers get the new player before any session events can arrive from the
                // listeners registered below.
                remoteMediaObserver?.onCastPlayerChanged(player)

                castStateListener = CastStateListener { state ->
                    if (state != CastState.CONNECTED && !player.isCastSessionAvailable) {
                        _isCasting.value = false
                        _castDeviceName.value = null
                    }
                }
                ctx.addCastStateListener(castStateListener!!)

                sessionManagerListener = object : SessionManagerListener<CastSession> {
                    override fun onSessionStarting(session: CastSession) {}
                    override fun onSessionStarted(session: CastSession, sessionId: String) {
                        _castDeviceName.value = session.castDevice?.friendlyName
                        _castErrorMessage.value = null
                        attachRemoteMediaClient(session.remoteMediaClient)
                    }

                    // A failed start drops the client and the converter cache and resets the
                    // flags. It then swaps the player if the gate allows, and reports the code as
                    // a user-facing error.
                    override fun onSessionStartFailed(session: CastSession, error: Int) {
                        detachRemoteMediaClient()
                        itemConverter?.clearCache()
                        _isCasting.value = false
                        _castDeviceName.value = null
                        replaceCastPlayerIfSafe()
                        val message = "Cast-verbinding mislukt (code $error)"
                        DebugLogger.log(TAG, message)
                        reportError(message)
                    }

                    // The observer still gets the client here, before onSessionEnded detaches it.
                    override fun onSessionEnding(session: CastSession) {
                        remoteMediaObserver?.onBeforeCastSessionEnd(session.remoteMediaClient)
                    }

                    override fun onSessionEnded(session: CastSession, error: Int) {
                        detachRemoteMediaClient()
                        itemConverter?.clearCache()
                        _isCasting.value = false
                        _castDeviceName.value = null
                        replaceCastPlayerIfSafe()
                        // A zero status is treated as a normal end and is not logged.
                        if (error != 0) {
                            DebugLogger.log(TAG, "Cast session ended with status=$error")
                        }
                    }

                    override fun onSessionResuming(session: CastSession, sessionId: String) {}
                    override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
                        _castDeviceName.value = session.castDevice?.friendlyName
                        _castErrorMessage.value = null
                        attachRemoteMediaClient(session.remoteMediaClient)
                    }

                    override fun onSessionResumeFailed(session: CastSession, error: Int) {
                        detachRemoteMediaClient()
                        itemConverter?.clearCache()
                        _isCasting.value = false
                        _castDeviceName.value = null
                        replaceCastPlayerIfSafe()
                        val message = "Cast-sessie hervatten mislukt (code $error)"
                        DebugLogger.log(TAG, message)
                        reportError(message)
                    }

                    // Unlike ending or failing, suspension keeps the player and the converter
                    // cache and reports no error.
                    override fun onSessionSuspended(session: CastSession, reason: Int) {
                        detachRemoteMediaClient()
                        _isCasting.value = false
                        _castDeviceName.value = null
                    }
                }
                ctx.sessionManager.addSessionManagerListener(
                    sessionManagerListener!!,
                    CastSession::class.java
                )

                // Listeners added here only hear later changes, so a session already available at
                // init time is picked up now. isCasting stays false until setCastPlaybackActive is
                // called.
                val isAvailable = player.isCastSessionAvailable
                _isCasting.value = false
                if (isAvailable) {
                    val session = ctx.sessionManager.currentCastSession
                    _castDeviceName.value = session?.castDevice?.friendlyName
                    attachRemoteMediaClient(session?.remoteMediaClient)
                } else {
                    _castDeviceName.value = null
                }

                DebugLogger.log(TAG, "Cast initialized successfully (sessionAvailable=$isAvailable)")
            } catch (ex: Throwable) {
                // Intentional broad catch: Cast SDK/runtime failures and framework errors can surface
                // as either Exception or Error; stay on local playback instead of crashing the app.
                castPlayer = null
                _isCasting.value = false
                _castDeviceName.value = null
                Log.w(TAG, "Cast not available on this device (${ex.javaClass.simpleName})")
                DebugLogger.log(TAG, "Cast init unavailable (${ex.javaClass.simpleName}), staying on local player")
            }
        }

        // When called off the main thread, init returns before the block runs, so castPlayer may
        // still be null right after the call.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initBlock()
        } else {
            mainHandler.post(initBlock)
        }
    }

    fun isCastSessionConnected(): Boolean {
        val player = castPlayer ?: return false
        return player.isCastSessionAvailable && remoteMediaClient != null
    }

    /**
     * When active, the name comes from the argument, then the current session's device, then the
     * value already held. When inactive, the name is kept while the player still reports an
     * available session.
     */
    fun setCastPlaybackActive(active: Boolean, deviceName: String? = null) {
        _isCasting.value = active
        if (active) {
            _castDeviceName.value = deviceName
                ?: castContext?.sessionManager?.currentCastSession?.castDevice?.friendlyName
                ?: _castDeviceName.value
        } else {
            val player = castPlayer
            if (player == null || !player.isCastSessionAvailable) {
                _castDeviceName.value = null
            }
        }
    }

    /**
     * Converts [items] to Cast [MediaQueueItem]s, using the same [CastMediaItemConverter] instance
     * as [castPlayer] so caching stays consistent.
     */
    fun toMediaQueueItems(items: List<MediaItem>, autoplay: Boolean): Array<MediaQueueItem>? {
        // Returns null when no converter exists, which happens before init, after release, after a
        // failed init, or during a player swap. Any failure while converting turns the whole list
        // into null, never a partial array.
        val converter = itemConverter ?: return null
        return try {
            items.map { item ->
                val cast = converter.toMediaQueueItem(item)
                MediaQueueItem.Builder(cast).setAutoplay(autoplay).build()
            }.toTypedArray()
        } catch (ex: Throwable) {
            // Intentional broad catch: conversion failures return null instead of propagating.
            DebugLogger.log(TAG, "Failed to convert media items for Cast (${ex.javaClass.simpleName})")
            null
        }
    }

    fun reportError(message: String) {
        // A message that is blank after sanitizing leaves the previous error unchanged instead of
        // clearing it.
        val safeMessage = Sanitizer.sanitize(message, 160).takeIf { it.isNotBlank() } ?: return
        _castErrorMessage.value = safeMessage
    }

    fun clearError() {
        _castErrorMessage.value = null
    }

    /**
     * Ends the current cast session (if any) when switching playback targets.
     * No-op when there is no [CastContext] available.
     */
    fun endSessionForTargetSwitch() {
        val runBlock = {
            try {
                // Passing true asks the Cast framework to stop the receiver's playback as well as
                // disconnect. The session listener's end callbacks then reset the state.
                castContext?.sessionManager?.endCurrentSession(true)
            } catch (ex: Throwable) {
                // Intentional broad catch: ending a Cast session may throw Cast SDK/framework failures.
                DebugLogger.log(TAG, "endSessionForTargetSwitch failed (${ex.javaClass.simpleName})")
            }
        }
        // Same threading rule as init. Off the main thread the session ends only after this call
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runBlock()
        } else {
            mainHandler.post { runBlock() }
        }
    }

    /**
     * Runs on the caller's thread, unlike init.
     */
    fun release() {
        try {
            detachListeners()
            detachRemoteMediaClient()
            releaseCurrentCastPlayer()
        } catch (ex: Throwable) {
            // Intentional broad catch: teardown must continue clearing process-wide singleton
            // state even when Cast releases raise unchecked framework exceptions/errors.
            Log.w(TAG, "Release error (${ex.javaClass.simpleName})")
        } finally {
            // The finally block always resets the shared state. Because castContext becomes null,
            // later detachListeners and replaceCastPlayerIfSafe calls return at once.
            remoteMediaObserver?.onCastPlayerChanged(null)
            remoteMediaObserver = null
            onCastAvailableCallback = null
            onCastUnavailableCallback = null
            castContext = null
            _isCasting.value = false
            _castDeviceName.value = null
        }
    }

    private fun createCastPlayer(
        ctx: CastContext,
        converter: CastMediaItemConverter
    ): CastPlayer {
        val player = CastPlayer(ctx, converter)
        // On availability it takes the device name and client from the current session, then
        // passes this same player to onCastAvailable. On unavailability it mirrors the session-end
        // cleanup and calls onCastUnavailable.
        player.setSessionAvailabilityListener(object : SessionAvailabilityListener {
            override fun onCastSessionAvailable() {
                _castDeviceName.value = ctx.sessionManager.currentCastSession
                    ?.castDevice
                    ?.friendlyName
                _castErrorMessage.value = null
                attachRemoteMediaClient(ctx.sessionManager.currentCastSession?.remoteMediaClient)
                DebugLogger.log(TAG, "Cast session available")
                onCastAvailableCallback?.invoke(player)
            }

            override fun onCastSessionUnavailable() {
                detachRemoteMediaClient()
                itemConverter?.clearCache()
                _isCasting.value = false
                _castDeviceName.value = null
                DebugLogger.log(TAG, "Cast session unavailable")
                onCastUnavailableCallback?.invoke()
            }
        })
        return player
    }

    /**
     * Recreates the [CastPlayer] when [CastRemoteDispatchGate.canReplaceCastPlayer] allows it.
     */
    private fun replaceCastPlayerIfSafe() {
        val ctx = castContext ?: return
        val hasActiveSession = ctx.sessionManager.currentCastSession != null
        // Whether a swap is allowed depends only on the gate's rule, applied to whether a session
        // still exists.
        if (!dispatchGate.canReplaceCastPlayer(hasActiveSession)) {
            return
        }
        releaseCurrentCastPlayer()
        // A fresh converter is created so the new player and toMediaQueueItems never share the old
        // player's cache.
        itemConverter = CastMediaItemConverter()
        castPlayer = createCastPlayer(ctx, itemConverter!!)
        remoteMediaObserver?.onCastPlayerChanged(castPlayer)
    }

    private fun attachRemoteMediaClient(client: RemoteMediaClient?) {
        // Attaching the same client again does nothing, and a null client simply leaves nothing
        // attached after the detach below.
        if (client === attachedRemoteMediaClient) return
        detachRemoteMediaClient()
        if (client == null) return
        try {
            client.registerCallback(remoteMediaCallback)
            client.addProgressListener(remoteProgressListener, PROGRESS_INTERVAL_MS)
            // The client is recorded only after both registrations succeed. If either one throws,
            // it stays unattached, although the callback may already be registered.
            attachedRemoteMediaClient = client
            dispatchGate.attachClient(client)
        } catch (ex: Throwable) {
            DebugLogger.log(TAG, "Attach RemoteMediaClient failed (${ex.javaClass.simpleName})")
        }
    }

    private fun detachRemoteMediaClient() {
        // The gate is told first, even when nothing is attached, so it never keeps a client this
        // manager has dropped.
        dispatchGate.detachClient()
        val rmc = attachedRemoteMediaClient ?: return
        // Each removal has its own try block so that a failure in one does not skip the other or
        // leave the field set.
        try {
            rmc.unregisterCallback(remoteMediaCallback)
        } catch (_: Throwable) {
        }
        try {
            rmc.removeProgressListener(remoteProgressListener)
        } catch (_: Throwable) {
        }
        attachedRemoteMediaClient = null
    }

    private fun releaseCurrentCastPlayer() {
        try {
            // The availability listener is removed before release, so the player being released
            // cannot call back into this manager.
            castPlayer?.setSessionAvailabilityListener(null)
            castPlayer?.release()
        } catch (_: Throwable) {
        }
        // These fields are cleared even when release throws.
        castPlayer = null
        itemConverter?.clearCache()
        itemConverter = null
    }

    private fun detachListeners() {
        // With no context there is nothing to unregister, and the listener fields are left as they
        // are.
        val ctx = castContext ?: return
        try {
            castStateListener?.let { ctx.removeCastStateListener(it) }
        } catch (_: Throwable) {
        }
        try {
            sessionManagerListener?.let {
                ctx.sessionManager.removeSessionManagerListener(it, CastSession::class.java)
            }
        } catch (_: Throwable) {
        }
        castStateListener = null
        sessionManagerListener = null
    }

    /**
     * Progress listeners are registered with this period, so observers hear progress about once
     * per second.
     */
    private const val PROGRESS_INTERVAL_MS = 1000L
}
