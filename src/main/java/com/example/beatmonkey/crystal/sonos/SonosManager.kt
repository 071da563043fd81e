/*
 * Coordinates Sonos speaker discovery, certificate trust onboarding and the handoff of playback to
 * an attached service, and exposes every result as a read-only StateFlow. init must run first: it
 * builds one trust store, SOAP client, TLS inspector and discovery manager, and until it has,
 * discovery, manual connect and selection only report an error. Discovery, manual connect, speaker
 * selection and per-IP certificate inspection each run as lazily started coroutines on
 * managerScope, tracked under jobsLock so that a newer request can cancel older work. A speaker
 * that is not yet trusted becomes a pending trust challenge, and confirming it pins the
 * certificate and rediscovers the speaker so it can be selected. Playback actions go to a
 * SonosServiceDelegate, which reports its state back through the internal update methods.
 */
package com.example.beatmonkey.crystal.sonos

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.example.beatmonkey.crystal.util.DebugLogger
import com.example.beatmonkey.crystal.util.Sanitizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SonosManager {

    // --- OBSERVABLE STATE ---
    private val _isSonosActive = MutableStateFlow(false)
    val isSonosActive: StateFlow<Boolean> = _isSonosActive.asStateFlow()

    /**
     * Set to true by manual connect, confirmed trust and a trusted selection handoff. While it is
     * true, discoverSpeakers returns without scanning.
     */
    private val _isConnecting = MutableStateFlow(false)
    val isConnecting: StateFlow<Boolean> = _isConnecting.asStateFlow()

    private val _activeSpeaker = MutableStateFlow<SonosDiscoveredSpeaker?>(null)
    val activeSpeaker: StateFlow<SonosDiscoveredSpeaker?> = _activeSpeaker.asStateFlow()

    /**
     * This list grows across scans through mergeDiscoveredSpeakers, keyed by coordinatorUuid. No
     * code in this object clears it.
     */
    private val _discoveredSpeakers = MutableStateFlow<List<SonosDiscoveredSpeaker>>(emptyList())
    val discoveredSpeakers: StateFlow<List<SonosDiscoveredSpeaker>> = _discoveredSpeakers.asStateFlow()

    private val _isDiscovering = MutableStateFlow(false)
    val isDiscovering: StateFlow<Boolean> = _isDiscovering.asStateFlow()

    private val _discoveryWarnings = MutableStateFlow<List<String>>(emptyList())
    val discoveryWarnings: StateFlow<List<String>> = _discoveryWarnings.asStateFlow()

    /**
     * At most one challenge is shown at a time. While it is non-null, discoverSpeakers does
     * nothing.
     */
    private val _pendingTrustChallenge = MutableStateFlow<SonosPendingTrustChallenge?>(null)
    val pendingTrustChallenge: StateFlow<SonosPendingTrustChallenge?> = _pendingTrustChallenge.asStateFlow()

    /**
     * Reloaded from the trust store after init, after trust is confirmed and after a device is
     * removed.
     */
    private val _trustedDevices = MutableStateFlow<List<SonosTlsConfig.PinnedLeafCert>>(emptyList())
    val trustedDevices: StateFlow<List<SonosTlsConfig.PinnedLeafCert>> = _trustedDevices.asStateFlow()

    /**
     * Kept within 0 to 100 by the clamp in updatePlaybackState.
     */
    private val _sonosVolume = MutableStateFlow(0)
    val sonosVolume: StateFlow<Int> = _sonosVolume.asStateFlow()

    private val _isSonosMuted = MutableStateFlow(false)
    val isSonosMuted: StateFlow<Boolean> = _isSonosMuted.asStateFlow()

    /**
     * Holds only sanitized text of at most 160 characters, or null when there is no error.
     */
    private val _sonosErrorMessage = MutableStateFlow<String?>(null)
    val sonosErrorMessage: StateFlow<String?> = _sonosErrorMessage.asStateFlow()

    /**
     * Room labels pushed by the service. retryUncertainCleanup returns early while this list is
     * empty.
     */
    private val _uncertainCleanupRooms = MutableStateFlow<List<String>>(emptyList())
    val uncertainCleanupRooms: StateFlow<List<String>> = _uncertainCleanupRooms.asStateFlow()

    /**
     * Serves as a gate. retryUncertainCleanup and acknowledgeUncertainRisk only proceed when
     * compareAndSet flips it from false to true, and it reopens only when the service calls
     * setUncertainRetrying(false).
     */
    private val _isRetryingUncertainCleanup = MutableStateFlow(false)
    val isRetryingUncertainCleanup: StateFlow<Boolean> = _isRetryingUncertainCleanup.asStateFlow()

    private val _uncertainRecoveryNotice = MutableStateFlow<String?>(null)
    val uncertainRecoveryNotice: StateFlow<String?> = _uncertainRecoveryNotice.asStateFlow()

    // --- INTERNAL INFRASTRUCTURE ---
    private const val TAG = "SonosManager"

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings. Main.immediate
     * runs a started coroutine right away when the caller is already on the main thread.
     */
    private val managerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * runOnMain uses this handler to post state updates that arrive from other threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val initLock = Any()
    /**
     * Guards the three active*Job fields and inspectJobsByIp. Every job's finally block takes this
     * lock to clear its own entry.
     */
    private val jobsLock = Any()
    private val onboardingTracker = SonosTrustOnboardingTracker()
    /**
     * Holds at most one inspection job per IPv4 address. A job removes its entry when it finishes,
     * but only if the entry still points to that job.
     */
    private val inspectJobsByIp = HashMap<String, Job>()

    /**
     * These fields are volatile so that callers outside initLock see the components that init
     * published.
     */
    @Volatile private var discoveryManager: SonosDiscoveryManager? = null
    @Volatile private var soapClient: SonosSoapClient? = null
    @Volatile private var trustStore: SonosTrustStore? = null
    @Volatile private var tlsInspector: SonosTlsInspector? = null
    @Volatile private var serviceDelegate: SonosServiceDelegate? = null

    @Volatile private var initialized = false
    @Volatile private var activeDiscoveryJob: Job? = null
    @Volatile private var activeManualConnectJob: Job? = null
    @Volatile private var activeSelectInspectJob: Job? = null

    /**
     * Init is idempotent: once it has run and soapClient is set, it returns the existing client.
     * All components are fully built before any field is assigned, and initialized is set last.
     */
    fun init(context: Context): SonosSoapClient {
        return synchronized(initLock) {
            if (!initialized || soapClient == null) {
                // Using the application context keeps an Activity passed in by the caller from
                // being held by this singleton.
                val appContext = context.applicationContext
                val nextTrustStore = SharedPreferencesSonosTrustStore(appContext)
                // The pin set is supplied as a lambda, so the client reads the store's current
                // pins whenever it asks, not a copy taken at construction.
                val nextSoapClient = SonosSoapClient(
                    trustStoreProvider = { nextTrustStore.getPinSet() },
                    logger = { tag, msg -> DebugLogger.log(tag, msg) }
                )
                val nextTlsInspector = SonosTlsInspector(
                    trustStore = nextTrustStore,
                    logger = { tag, msg -> DebugLogger.log(tag, msg) }
                )
                val transport = AndroidSonosMulticastLock(appContext)
                // Discovery uses the SOAP client as its network transport.
                val nextDiscoveryManager = SonosDiscoveryManager(
                    transport = nextSoapClient,
                    multicastLock = transport,
                    logger = { tag, msg -> DebugLogger.log(tag, msg) }
                )

                trustStore = nextTrustStore
                soapClient = nextSoapClient
                tlsInspector = nextTlsInspector
                discoveryManager = nextDiscoveryManager
                // Seeds the trusted-device flow before any trust change happens.
                _trustedDevices.value = nextTrustStore.getTrustedDevices()
                initialized = true
                nextSoapClient
            } else {
                soapClient!!
            }
        }
    }

    /**
     * Replaces any delegate that is already attached.
     */
    internal fun attachServiceDelegate(delegate: SonosServiceDelegate) {
        serviceDelegate = delegate
    }

    /**
     * The identity check lets an older delegate that detaches late leave a newer one in place.
     */
    internal fun detachServiceDelegate(delegate: SonosServiceDelegate) {
        if (serviceDelegate === delegate) {
            serviceDelegate = null
        }
    }

    internal fun getOrCreateSoapClient(context: Context): SonosSoapClient = soapClient ?: init(context)

    fun discoverSpeakers() {
        // A scan is skipped while a connect or a trust decision is in progress, so that work is
        // not cancelled below.
        if (_isConnecting.value || _pendingTrustChallenge.value != null) return

        val manager = discoveryManager
        val inspector = tlsInspector
        if (manager == null || inspector == null) {
            reportError("Sonos-module nog niet geïnitialiseerd")
            return
        }

        // A fresh scan cancels all onboarding work, including every per-IP inspection.
        cancelTrackedOnboardingJobs(
            cancelDiscovery = true,
            cancelManual = true,
            cancelSelectInspect = true,
            cancelAllIpInspects = true
        )
        clearError()
        _isDiscovering.value = true
        _discoveryWarnings.value = emptyList()

        // Starting the job lazily lets it be stored in activeDiscoveryJob before it runs.
        // Otherwise, with Main.immediate, it could finish first, and its finally would compare
        // against the wrong job.
        val job = managerScope.launch(start = CoroutineStart.LAZY) {
            try {
                manager.discoverOnce { discovery ->
                    val deferredCandidate = onboardingTracker.enqueueDiscoveryCandidates(discovery.untrustedCandidates)
                    runOnMain {
                        // ACCUMULATE: merge the speakers found in this scan;
                        // the list is not cleared at scan start.
                        mergeDiscoveredSpeakers(discovery.speakers)
                        _discoveryWarnings.value = discovery.warnings
                    }
                    if (deferredCandidate != null) {
                        launchQueuedCandidateInspection(deferredCandidate, inspector)
                    }
                }
            } finally {
                // Resets on success, failure and cancellation alike.
                _isDiscovering.value = false
                synchronized(jobsLock) {
                    // A newer discovery may already have replaced this job, so the field is
                    // cleared only if it still holds this one.
                    if (activeDiscoveryJob === coroutineContext[Job]) {
                        activeDiscoveryJob = null
                    }
                }
            }
        }
        synchronized(jobsLock) {
            activeDiscoveryJob = job
        }
        job.start()
    }

    fun connectManualIp(rawIp: String) {
        val manager = discoveryManager
        val inspector = tlsInspector
        val store = trustStore
        if (manager == null || inspector == null || store == null) {
            reportError("Sonos-module nog niet geïnitialiseerd")
            return
        }

        // The endpoint policy rejects anything that is not an acceptable local IPv4 address and
        // supplies the message to show.
        val targetIp = try {
            SonosEndpointPolicy.requireManualLocalIpv4(rawIp)
        } catch (e: SonosEndpointPolicy.PolicyViolationException) {
            reportError(e.message ?: "Ongeldig lokaal IPv4-adres voor Sonos speaker")
            return
        }

        cancelTrackedOnboardingJobs(
            cancelDiscovery = true,
            cancelManual = true,
            cancelSelectInspect = true,
            cancelAllIpInspects = true
        )
        // Clearing suppression lets this IP be inspected again even if an earlier inspection
        // suppressed it.
        onboardingTracker.clearSuppression(targetIp)
        clearError()
        _isConnecting.value = true

        val job = managerScope.launch(start = CoroutineStart.LAZY) {
            try {
                // forceProbe is passed for the user-entered target, and the speakers it finds are
                // merged the same way a normal scan's are.
                var selectedTrusted = false
                manager.discoverOnce(forceProbe = true) { discovery ->
                    mergeDiscoveredSpeakers(discovery.speakers)

                    // Picks the speaker whose coordinator, speaker or observed remote IP equals
                    // the target, highest confidence first. For example, a MEDIUM match (2) and a
                    // HIGH match (3) yield the HIGH one. The sort is stable, so equal scores keep
                    // discovery order.
                    val bestSpeaker = discovery.speakers
                        .filter { speaker ->
                            speaker.coordinatorIp == targetIp ||
                                speaker.hostIp == targetIp
                        }
                        .sortedByDescending { speaker ->
                            when (speaker.confidence) {
                                SonosDiscoveryConfidence.HIGH -> 3
                                SonosDiscoveryConfidence.MEDIUM -> 2
                                SonosDiscoveryConfidence.LOW -> 1
                            }
                        }
                        .firstOrNull()

                    if (bestSpeaker != null) {
                        // The device id comes from the coordinator's RINCON uuid, falling back to
                        // the speaker's own deviceId.
                        val trustedCert = trustStore?.findTrustedDevice(
                            udn = bestSpeaker.coordinatorUuid,
                            deviceId = SonosTopologySnapshot.extractDeviceIdFromRincon(bestSpeaker.coordinatorUuid)
                                ?: bestSpeaker.deviceId
                        )
                        // An already trusted speaker is selected directly. The return exits only
                        // this discovery callback.
                        if (trustedCert != null) {
                            selectedTrusted = true
                            selectSpeaker(bestSpeaker)
                            return@discoverOnce
                        }
                    }
                }

                // A trusted speaker was handed off above; there is nothing left to inspect.
                if (selectedTrusted) return@launch

                // When a challenge for this IP is already pending, no second inspection session is
                // opened.
                val currentChallenge = onboardingTracker.currentPendingChallenge()
                if (currentChallenge?.hostIp == targetIp) {
                    runOnMain { _isConnecting.value = false }
                    return@launch
                }

                // Each inspection outcome sets the flags and messages shown to the user.
                // isConnecting is reset again in finally.
                when (val outcome = inspector.inspect(targetIp)) {
                    is SonosTlsInspectionResult.AlreadyTrusted -> {
                        runOnMain {
                            _isConnecting.value = false
                            _sonosErrorMessage.value =
                                "Deze speaker is al vertrouwd; Sonos kon via discovery/topologie niet uit $targetIp worden opgelost"
                        }
                    }

                    is SonosTlsInspectionResult.NeedsUserConfirmation -> {
                        runOnMain {
                            _sonosErrorMessage.value = null
                            _isConnecting.value = false
                            surfaceTrustChallenge(outcome.challenge)
                        }
                    }

                    is SonosTlsInspectionResult.Rejected -> {
                        reportError("Kon geen Sonos speaker op $targetIp vinden: ${outcome.reason}")
                    }
                }
            } finally {
                // Posted to the main thread because this finally can run on a cancelled or
                // background path.
                runOnMain { _isConnecting.value = false }
                synchronized(jobsLock) {
                    if (activeManualConnectJob === coroutineContext[Job]) {
                        activeManualConnectJob = null
                    }
                }
            }
        }
        synchronized(jobsLock) {
            activeManualConnectJob = job
        }
        job.start()
    }

    fun selectSpeaker(speaker: SonosDiscoveredSpeaker) {
        val store = trustStore
        val inspector = tlsInspector
        if (store == null || inspector == null) {
            reportError("Sonos-module nog niet geïnitialiseerd")
            return
        }

        // The stable id comes from the coordinator's RINCON uuid. Otherwise it uses deviceId only
        // when the speaker is its own coordinator (uuids equal, ignoring case), and otherwise the
        // lookup uses only the udn.
        val stableDeviceId = SonosTopologySnapshot
            .extractDeviceIdFromRincon(speaker.coordinatorUuid)
            ?: speaker.deviceId?.takeIf { speaker.coordinatorUuid.equals(speaker.uuid, ignoreCase = true) }

        val trusted = store.findTrustedDevice(udn = speaker.coordinatorUuid, deviceId = stableDeviceId)
        // For an untrusted coordinator, its certificate is inspected instead of handing off
        // playback. A running discovery is kept, but earlier manual and select jobs are cancelled.
        if (trusted == null) {
            _isConnecting.value = false
            onboardingTracker.clearSuppression(speaker.coordinatorIp)
            cancelTrackedOnboardingJobs(
                cancelDiscovery = false,
                cancelManual = true,
                cancelSelectInspect = true,
                cancelAllIpInspects = false
            )

            // Lazy start again lets the job be stored in activeSelectInspectJob before its finally
            // can run.
            val job = managerScope.launch(start = CoroutineStart.LAZY) {
                try {
                    inspectUntrustedIp(
                        inspector = inspector,
                        ip = speaker.coordinatorIp,
                        roomNameHint = speaker.coordinatorRoomName,
                        automatic = false
                    )
                } finally {
                    synchronized(jobsLock) {
                        if (activeSelectInspectJob === coroutineContext[Job]) {
                            activeSelectInspectJob = null
                        }
                    }
                }
            }
            synchronized(jobsLock) {
                activeSelectInspectJob = job
            }
            job.start()
            return
        }

        // Gives the SOAP client the trusted udn and deviceId it should expect at the coordinator
        // IP.
        soapClient?.registerExpectedSpeaker(speaker.coordinatorIp, trusted.udn, trusted.deviceId)

        val delegate = serviceDelegate
        // Without an attached service there is nothing to hand off to, so connecting stays false.
        if (delegate == null) {
            _isConnecting.value = false
            reportError("Afspeelservice nog niet gereed voor Sonos-overdracht")
            return
        }

        clearError()
        // isConnecting stays true until the service reports back through updatePlaybackState.
        _isConnecting.value = true
        delegate.onSelectSpeakerRequested(speaker)
    }

    fun confirmPendingTrust(challenge: SonosPendingTrustChallenge, connectAfterTrust: Boolean = true) {
        val store = trustStore ?: return
        val manager = discoveryManager ?: return
        // The certificate is pinned with the current wall-clock time.
        val pinnedLeaf = challenge.toPinnedLeafCert(trustedAtMs = System.currentTimeMillis())

        store.trustDevice(pinnedLeaf)
        _trustedDevices.value = store.getTrustedDevices()

        // The tracker may return a candidate that was queued behind this challenge.
        val queuedCandidate = onboardingTracker.onPendingTrustConfirmed(challenge, connectAfterTrust)
        // The challenge is cleared only if the visible one is still this challenge.
        if (_pendingTrustChallenge.value == challenge) {
            _pendingTrustChallenge.value = null
        }

        soapClient?.registerExpectedSpeaker(challenge.hostIp, pinnedLeaf.udn, pinnedLeaf.deviceId)

        // Without a connect step, onboarding moves straight on to the next queued candidate.
        if (!connectAfterTrust) {
            if (queuedCandidate != null) {
                launchQueuedCandidateInspection(queuedCandidate)
            }
            return
        }

        cancelTrackedOnboardingJobs(
            cancelDiscovery = false,
            cancelManual = true,
            cancelSelectInspect = true,
            cancelAllIpInspects = false
        )
        _isConnecting.value = true
        val job = managerScope.launch(start = CoroutineStart.LAZY) {
            try {
                // Rediscovers and selects the speaker whose coordinatorUuid exactly matches the
                // challenge udn. selectSpeaker now finds it trusted and hands it off.
                manager.discoverOnce(forceProbe = true) { discovery ->
                    val targetSpeaker = discovery.speakers.firstOrNull { it.coordinatorUuid.equals(challenge.udn, ignoreCase = true) }
                    if (targetSpeaker != null) {
                        selectSpeaker(targetSpeaker)
                    }
                }
            } finally {
                runOnMain {
                    // When a speaker became active, the service owns isConnecting through
                    // updatePlaybackState, so it is reset here only when none did.
                    if (SonosManager._activeSpeaker.value == null) {
                        SonosManager._isConnecting.value = false
                    }
                }
                synchronized(jobsLock) {
                    if (activeManualConnectJob === coroutineContext[Job]) {
                        activeManualConnectJob = null
                    }
                }
            }
        }
        synchronized(jobsLock) {
            activeManualConnectJob = job
        }
        job.start()
    }

    fun rejectPendingTrust() {
        // Rejecting hands onboarding to the next queued candidate, if there is one.
        val queuedCandidate = onboardingTracker.onPendingTrustRejected()
        _pendingTrustChallenge.value = null
        _isConnecting.value = false
        if (queuedCandidate != null) {
            launchQueuedCandidateInspection(queuedCandidate)
        }
    }

    fun removeTrustedDevice(udn: String) {
        val store = trustStore ?: return
        store.removeDevice(udn)
        _trustedDevices.value = store.getTrustedDevices()
        // Notifies the service so it can react to the removed device.
        serviceDelegate?.onTrustedDeviceRemoved(udn)
    }

    fun disconnectToPhone() {
        val delegate = serviceDelegate
        // Without a service, the local playback flags are reset directly.
        if (delegate == null) {
            updatePlaybackState(active = false, connecting = false, speaker = null)
            return
        }
        delegate.onDisconnectToPhoneRequested()
    }

    fun retryUncertainCleanup() {
        val delegate = serviceDelegate
        if (delegate == null) {
            reportError("Afspeelservice nog niet gereed om Sonos opnieuw te controleren")
            return
        }
        // The checks run in order: the delegate must exist, there must be rooms to retry, and the
        // gate flag must be free.
        if (_uncertainCleanupRooms.value.isEmpty()) return
        if (!_isRetryingUncertainCleanup.compareAndSet(false, true)) return
        clearError()
        dismissUncertainRecoveryNotice()
        delegate.onRetryUncertainCleanupRequested()
    }

    /**
     * Returns an empty set when no service is attached.
     */
    fun uncertainJournalSnapshot(): Set<SonosPlaybackEngine.RemoteSideEffectRecord> =
        serviceDelegate?.uncertainJournalSnapshot().orEmpty()

    fun acknowledgeUncertainRisk(expected: Set<SonosPlaybackEngine.RemoteSideEffectRecord>) {
        val delegate = serviceDelegate
        if (delegate == null) {
            reportError("Afspeelservice nog niet gereed voor herstel")
            return
        }
        // An empty set is ignored. The same compareAndSet gate keeps a retry and an
        // acknowledgement from running together.
        if (expected.isEmpty() || !_isRetryingUncertainCleanup.compareAndSet(false, true)) return
        clearError()
        dismissUncertainRecoveryNotice()
        delegate.onAcknowledgeUncertainRiskRequested(expected)
    }

    fun dismissUncertainRecoveryNotice() {
        _uncertainRecoveryNotice.value = null
    }

    /**
     * These internal setters are service callbacks. runOnMain keeps every flow write on the main
     * thread.
     */
    internal fun updateUncertainCleanup(roomLabels: List<String>) {
        runOnMain { _uncertainCleanupRooms.value = roomLabels }
    }

    internal fun setUncertainRetrying(retrying: Boolean) {
        runOnMain { _isRetryingUncertainCleanup.value = retrying }
    }

    internal fun publishUncertainRecoveryNotice(message: String?) {
        runOnMain {
            // A null message clears the notice. Other messages are sanitized to at most 160
            // characters.
            _uncertainRecoveryNotice.value = message?.let { Sanitizer.sanitize(it, maxLength = 160) }
        }
    }

    fun setVolume(volume0To100: Int) {
        // Requests are clamped before forwarding, for example 150 becomes 100 and -5 becomes 0.
        // Without a service the request is dropped.
        serviceDelegate?.onSetVolumeRequested(volume0To100.coerceIn(0, 100))
    }

    fun setMuted(muted: Boolean) {
        serviceDelegate?.onSetMutedRequested(muted)
    }

    fun reportError(message: String) {
        val sanitized = Sanitizer.sanitize(message, maxLength = 160)
        // A message that is blank after sanitizing is dropped, so the flow never holds a blank
        // error.
        if (sanitized.isBlank()) return
        runOnMain { _sonosErrorMessage.value = sanitized }
    }

    fun clearError() {
        runOnMain { _sonosErrorMessage.value = null }
    }

    /**
     * active, connecting and speaker are always overwritten. volume (clamped to 0–100) and mute
     * change only when they are passed in.
     */
    internal fun updatePlaybackState(
        active: Boolean,
        connecting: Boolean,
        speaker: SonosDiscoveredSpeaker?,
        volume: Int? = null,
        isMuted: Boolean? = null
    ) {
        runOnMain {
            _isSonosActive.value = active
            _isConnecting.value = connecting
            _activeSpeaker.value = speaker
            if (volume != null) _sonosVolume.value = volume.coerceIn(0, 100)
            if (isMuted != null) _isSonosMuted.value = isMuted
        }
    }

    internal fun surfaceTrustChallenge(challenge: SonosPendingTrustChallenge) {
        runOnMain {
            // The tracker decides whether this challenge becomes the visible one. If it does not,
            // neither flow changes.
            val isVisible = onboardingTracker.surfaceExternalChallenge(challenge)
            if (isVisible) {
                _isConnecting.value = false
                _pendingTrustChallenge.value = challenge
            }
        }
    }

    /**
     * A pinning failure on the way to [speaker]: its certificate is inspected again so the user can
     * confirm a replaced one.
     */
    internal suspend fun onTlsPinningError(speaker: SonosDiscoveredSpeaker) {
        inspectUntrustedIp(ip = speaker.coordinatorIp, roomNameHint = speaker.coordinatorRoomName, automatic = false)
    }

    /**
     * Deduplicates inspection per IP: it joins an active job for the same address, or starts a new
     * one when the tracker allows. Otherwise it only reports whether a challenge for this IP is
     * already pending. It returns true when a challenge surfaced, when the pending challenge is
     * for this IP, or when an existing job was joined and an error is showing.
     */
    internal suspend fun inspectUntrustedIp(
        inspector: SonosTlsInspector? = tlsInspector,
        ip: String?,
        roomNameHint: String?,
        automatic: Boolean = true
    ): Boolean {
        if (inspector == null) return false
        // A null or invalid local IPv4 address returns false without touching any state.
        val targetIp = SonosEndpointPolicy.validateLocalIpv4(ip) ?: return false
        val job: Job?
        var createdNewJob = false
        var challengeSurfaced = false

        // The lookup and the insert share one lock, so two callers for the same IP cannot both
        // create a job.
        synchronized(jobsLock) {
            val existing = inspectJobsByIp[targetIp]
            if (existing?.isActive == true) {
                job = existing
            } else if (onboardingTracker.shouldStartOrQueueInspection(targetIp, roomNameHint, automatic)) {
                createdNewJob = true
                val created = managerScope.launch(start = CoroutineStart.LAZY) {
                    try {
                        val outcome = inspector.inspect(targetIp, roomNameHint)
                        runOnMain {
                            when (outcome) {
                                is SonosTlsInspectionResult.AlreadyTrusted -> {
                                    // Trust was stored elsewhere; discovery/topology updates take over.
                                }

                                is SonosTlsInspectionResult.NeedsUserConfirmation -> {
                                    // The tracker records the challenge before the flow shows it;
                                    // it returns null when another host's challenge stays active.
                                    onboardingTracker.markInspectionFinished(targetIp, outcome, automatic)?.let {
                                        _pendingTrustChallenge.value = it
                                        challengeSurfaced = true
                                    }
                                }

                                is SonosTlsInspectionResult.Rejected -> {
                                    // After an error the IP is no longer suppressed, so a later
                                    // scan can try it again.
                                    onboardingTracker.clearSuppression(targetIp)
                                }
                            }
                        }
                    } finally {
                        val completedJob = coroutineContext[Job]
                        val queuedCandidate: SonosDiscoveryManager.UntrustedCandidate?
                        synchronized(jobsLock) {
                            // The entry may have been cleared by cancelTrackedOnboardingJobs or
                            // replaced by a newer job, so only this job's own mapping is removed.
                            if (inspectJobsByIp[targetIp] === completedJob) {
                                inspectJobsByIp.remove(targetIp)
                            }
                            // The next queued candidate is taken under the lock and launched after
                            // the lock is released.
                            onboardingTracker.markInspectionCancelledOrFailed(targetIp)
                            queuedCandidate = onboardingTracker.pollNextQueuedCandidate()
                        }
                        if (queuedCandidate != null) {
                            launchQueuedCandidateInspection(queuedCandidate)
                        }
                    }
                }
                // The job is stored before it starts, so its finally finds its own entry.
                inspectJobsByIp[targetIp] = created
                job = created
            } else {
                job = null
            }
        }

        val trackedJob = job
        if (trackedJob == null) {
            return onboardingTracker.currentPendingChallenge()?.hostIp == targetIp
        }
        // Only the caller that created the job starts it. Joiners just wait for it to complete.
        if (createdNewJob) {
            trackedJob.start()
        }
        trackedJob.join()
        return challengeSurfaced ||
            onboardingTracker.currentPendingChallenge()?.hostIp == targetIp ||
            (!createdNewJob && _sonosErrorMessage.value != null)
    }

    /**
     * Queued inspections run as the select-inspect job, replacing any earlier one. The default
     * inspector is the current tlsInspector, and nothing happens when it is null.
     */
    private fun launchQueuedCandidateInspection(
        candidate: SonosDiscoveryManager.UntrustedCandidate,
        inspector: SonosTlsInspector? = tlsInspector
    ) {
        val safeInspector = inspector ?: return

        val job = managerScope.launch(start = CoroutineStart.LAZY) {
            try {
                inspectUntrustedIp(
                    inspector = safeInspector,
                    ip = candidate.ip,
                    roomNameHint = candidate.roomNameHint,
                    automatic = true
                )
            } finally {
                synchronized(jobsLock) {
                    if (activeSelectInspectJob === coroutineContext[Job]) {
                        activeSelectInspectJob = null
                    }
                }
            }
        }
        synchronized(jobsLock) {
            // Cancelling the earlier wrapper stops only its wait. The per-IP job it joined was
            // launched separately in managerScope and keeps running.
            activeSelectInspectJob?.cancel()
            activeSelectInspectJob = job
        }
        job.start()
    }

        /**
         * The chosen fields are nulled under jobsLock, so each cancelled job's finally finds
         * nothing of its own to clear. The cancellations happen after the lock is released.
         */
        private fun cancelTrackedOnboardingJobs(
        cancelDiscovery: Boolean,
        cancelManual: Boolean,
        cancelSelectInspect: Boolean,
        cancelAllIpInspects: Boolean
    ) {
        val jobsToCancel = mutableListOf<Job>()
        synchronized(jobsLock) {
            if (cancelDiscovery) {
                activeDiscoveryJob?.let(jobsToCancel::add)
                activeDiscoveryJob = null
            }
            if (cancelManual) {
                activeManualConnectJob?.let(jobsToCancel::add)
                activeManualConnectJob = null
            }
            if (cancelSelectInspect) {
                activeSelectInspectJob?.let(jobsToCancel::add)
                activeSelectInspectJob = null
            }
            if (cancelAllIpInspects) {
                jobsToCancel.addAll(inspectJobsByIp.values)
                inspectJobsByIp.clear()
            }
        }
        jobsToCancel.forEach { it.cancel() }
    }

    // Merges newly discovered speakers into the visible list.
    // Entries with the same coordinatorUuid are replaced; others are appended.
    // This is the ACCUMULATE contract: the list grows as scans find speakers.
    private fun mergeDiscoveredSpeakers(newSpeakers: List<SonosDiscoveredSpeaker>) {
        // Empty input leaves the flow untouched. A replaced speaker keeps its position, for
        // example [A, B] merged with [B', C] gives [A, B', C].
        if (newSpeakers.isEmpty()) return
        val merged = _discoveredSpeakers.value.toMutableList()
        newSpeakers.forEach { incoming ->
            val idx = merged.indexOfFirst { it.coordinatorUuid == incoming.coordinatorUuid }
            if (idx >= 0) merged[idx] = incoming else merged.add(incoming)
        }
        _discoveredSpeakers.value = merged
    }

    private fun runOnMain(block: () -> Unit) {
        // Runs inline on the main thread. From any other thread the block is posted, and posted
        // blocks run later in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }


    /**
     * Receives the playback requests this object forwards. Each forwarding method here drops the
     * request or reports an error when no delegate is attached.
     */
    interface SonosServiceDelegate {
        fun onSelectSpeakerRequested(speaker: SonosDiscoveredSpeaker)
        fun onTrustedDeviceRemoved(udn: String)
        fun onDisconnectToPhoneRequested()
        fun onSetVolumeRequested(volume0To100: Int)
        fun onSetMutedRequested(muted: Boolean)
        fun onRetryUncertainCleanupRequested()
        fun uncertainJournalSnapshot(): Set<SonosPlaybackEngine.RemoteSideEffectRecord>
        fun onAcknowledgeUncertainRiskRequested(expected: Set<SonosPlaybackEngine.RemoteSideEffectRecord>)
    }
}
