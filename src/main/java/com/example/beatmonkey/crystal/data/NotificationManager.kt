/*
 * Keeps an app-wide list of notification items in memory and mirrors it to SharedPreferences as a
 * JSON array. The list and an unread count are exposed as StateFlows for observers. init must run
 * before anything can be stored: it binds the preferences and loads the saved list, dropping items
 * that OtaUpdatePolicy hides. Every change builds a new list from the current flow value and
 * passes it to saveNotifications, which updates both flows at once and writes the JSON on an IO
 * coroutine. The download entry point posts a started item, calls the server on the same scope,
 * and records the outcome as another item, plus a system notification when a context is known.
 */
package com.example.beatmonkey.crystal.data

import android.content.SharedPreferences
import com.example.beatmonkey.crystal.util.DownloadAuthHelper
import com.example.beatmonkey.crystal.util.NotificationHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object NotificationManager {
    private const val PREFS_NAME = "beatmonkey_notifications"
    private const val KEY_NOTIFICATIONS = "notifications_list"

    /**
     * Set on every init call and null before the first one. While it is null, the download flow
     * skips all system notifications but still records items.
     */
    private var appContext: android.content.Context? = null

    /**
     * While this is null, saveNotifications only updates the flows and nothing is written to
     * storage.
     */
    @Volatile
    private var prefs: SharedPreferences? = null
    /**
     * Used both to read and to write the stored list, and visible within the module.
     */
    internal val gson = Gson()
    /**
     * Nothing in this object cancels this scope, so launched writes and downloads run to
     * completion regardless of the caller.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Newest item comes first, because both add paths insert at index 0. The list is replaced as a
     * whole on every change and never mutated in place.
     */
    private val _notifications = MutableStateFlow<List<NotificationItem>>(emptyList())
    val notifications: StateFlow<List<NotificationItem>> = _notifications.asStateFlow()

    /**
     * Always recomputed from the list assigned alongside it, as the number of items whose isRead
     * is false.
     */
    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    /**
     * The lock plus the null check make concurrent first calls load only once. Later calls only
     * refresh appContext.
     */
    @Synchronized
    fun init(context: android.content.Context) {
        appContext = context.applicationContext
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
            loadNotifications()
        }
    }

    /**
     * Parses the stored array, using "[]" when the key is absent, filters it and publishes the
     * result. If the filter removed anything, for example 5 stored items leaving 3 visible, the
     * 3-item list is written back at once so the hidden items do not return. A parse failure is
     * printed and leaves the flows as they were.
     */
    private fun loadNotifications() {
        val localPrefs = prefs ?: return
        try {
            val json = localPrefs.getString(KEY_NOTIFICATIONS, "[]") ?: "[]"
            val type = object : TypeToken<List<NotificationItem>>() {}.type
            // Gson returns null for empty JSON text, so the fallback keeps the list non-null.
            val list: List<NotificationItem> = gson.fromJson(json, type) ?: emptyList()
            val filtered = OtaUpdatePolicy.filterVisibleNotifications(list)
            _notifications.value = filtered
            _unreadCount.value = filtered.count { !it.isRead }
            if (filtered.size != list.size) {
                localPrefs.edit().putString(KEY_NOTIFICATIONS, gson.toJson(filtered)).apply()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both flows change on the caller's thread before the write is launched, so observers see the
     * change immediately. Storage is written later on IO, and a failed write only prints a stack
     * trace.
     */
    private fun saveNotifications(list: List<NotificationItem>) {
        _notifications.value = list
        _unreadCount.value = list.count { !it.isRead }
        val localPrefs = prefs ?: return
        scope.launch {
            try {
                synchronized(this@NotificationManager) {
                    val json = gson.toJson(_notifications.value)
                    localPrefs.edit().putString(KEY_NOTIFICATIONS, json).apply()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /** The same, with the type named category (as the workers call it). */
    @JvmName("addNotificationInCategory")
    fun addNotification(title: String, message: String, category: String?): NotificationItem? =
        addNotification(title, message, type = category ?: "general")

    /**
     * Delegates the OTA check and item creation to addNotificationInternal, and supplies the step
     * that prepends the item and saves. Returns null when the type is an OTA type and updates are
     * not allowed. A caller-supplied id is not compared with existing ids.
     */
    @Synchronized
    fun addNotification(
        title: String,
        message: String,
        type: String = "general",
        id: String = UUID.randomUUID().toString()
    ): NotificationItem? {
        return addNotificationInternal(title, message, type, id) { newItem ->
            val currentList = _notifications.value.toMutableList()
            currentList.add(0, newItem)
            saveNotifications(currentList)
        }
    }

    /**
     * Builds an unread item stamped with the current wall-clock time and hands it to
     * persistAction. The default action does nothing, so the item is only returned. The gate value
     * and the storage step are parameters, so callers in the module can choose both.
     */
    internal fun addNotificationInternal(
        title: String,
        message: String,
        type: String = "general",
        id: String = UUID.randomUUID().toString(),
        otaAllowed: Boolean = OtaUpdatePolicy.isOtaUpdateAllowed(),
        persistAction: (NotificationItem) -> Unit = {}
    ): NotificationItem? {
        if (OtaUpdatePolicy.isOtaNotificationType(type) && !otaAllowed) {
            return null
        }

        val newItem = NotificationItem(
            id = id,
            title = title,
            message = message,
            timestamp = System.currentTimeMillis(),
            isRead = false,
            type = type
        )

        persistAction(newItem)
        return newItem
    }

    /**
     * The id comes from versionCode: version 42 gives "update_42", so a second call for the same
     * version finds that id and returns null. Also returns null when updates are disallowed. The
     * item carries apkUrl, versionName and versionCode for whatever handles it later.
     */
    @Synchronized
    fun addUpdateNotification(info: UpdateInfo): NotificationItem? {
        if (!OtaUpdatePolicy.isOtaUpdateAllowed()) {
            return null
        }

        val id = "update_${info.versionCode}"
        // Avoid duplicate notifications for the same version
        if (_notifications.value.any { it.id == id }) return null

        val newItem = NotificationItem(
            id = id,
            title = "Update beschikbaar (v${info.versionName})",
            message = "v${info.versionName} — tik om te downloaden",
            timestamp = System.currentTimeMillis(),
            isRead = false,
            type = "app_update",
            apkUrl = info.apkUrl,
            versionName = info.versionName,
            versionCode = info.versionCode
        )
        val currentList = _notifications.value.toMutableList()
        currentList.add(0, newItem)
        saveNotifications(currentList)
        return newItem
    }

    /**
     * Only items with a matching id change. An unknown id leaves the contents the same but still
     * triggers a save.
     */
    @Synchronized
    fun markAsRead(id: String) {
        val updated = _notifications.value.map {
            if (it.id == id) it.copy(isRead = true) else it
        }
        saveNotifications(updated)
    }

    @Synchronized
    fun markAllAsRead() {
        val updated = _notifications.value.map { it.copy(isRead = true) }
        saveNotifications(updated)
    }

    /**
     * Removes every item with that id. An unknown id still saves the same contents again.
     */
    @Synchronized
    fun deleteNotification(id: String) {
        val updated = _notifications.value.filter { it.id != id }
        saveNotifications(updated)
    }

    @Synchronized
    fun clearAll() {
        // Stores an empty array, and unreadCount drops to 0.
        saveNotifications(emptyList())
    }

    /**
     * Starts a YouTube or SoundCloud download in the background on the server.
     * Adds a local notification when the download completes or fails.
     * 
     * @param url The YouTube or SoundCloud URL.
     * @param onStarted Optional callback invoked once the start notification has been added.
     */
    fun startYoutubeDownloadAsync(url: String, onStarted: (() -> Unit)? = null) {
        val cleanUrl = url.trim()
        // Surrounding whitespace is trimmed first, so a whitespace-only URL returns before any
        // item is added.
        if (cleanUrl.isBlank()) return
        // Only the label depends on this check. Any URL that does not contain "soundcloud.com" is
        // labelled YouTube, and the trimmed URL is sent unchanged either way.
        val isSoundCloud = cleanUrl.contains("soundcloud.com")
        val platformName = if (isSoundCloud) "SoundCloud" else "YouTube"
        
        // Read once here, so every branch below uses the context known at call time.
        val context = appContext
        
        // Add starting notification immediately
        val startMsg = "$platformName download gestart"
        addNotification(
            title = startMsg,
            message = "Download en conversie naar MP3 is gestart op de achtergrond.",
            type = "youtube_download_started"
        )
        if (context != null) {
            NotificationHelper.showDownloadStartedNotification(context, startMsg)
        }
        
        // Runs on the caller's thread after the started item exists, before any network work
        // begins.
        if (onStarted != null) {
            onStarted()
        }

        scope.launch {
            try {
                // When no token is found, the job ends with a failure item without contacting the
                // server.
                val token = DownloadAuthHelper.getJwtTokenSafely(context)
                if (DownloadAuthHelper.isTokenMissing(token)) {
                    val errText = "Inloggen vereist: log eerst in om te downloaden."
                    addNotification(
                        title = "$platformName download mislukt",
                        message = errText,
                        type = "general"
                    )
                    if (context != null) {
                        NotificationHelper.showDownloadFailedNotification(context, errText)
                    }
                    return@launch
                }
                val formattedToken = DownloadAuthHelper.formatBearerToken(token)

                // The server's answer decides the branch through response.ok. Any thrown exception
                // goes to the classification in the catch block.
                val response = RetrofitClient.discoveryApiService.downloadYoutube(formattedToken, cleanUrl)
                if (response.ok) {
                    // Prefers the server's message, then its stdout, then fixed text.
                    val successMsg = when {
                        response.message.isNotBlank() -> response.message
                        response.stdout.isNotBlank() -> response.stdout
                        else -> "Download succesvol voltooid en geconverteerd naar MP3."
                    }

                    // Trigger a media scan; a failed scan does not fail the download.
                    try {
                        // The result is ignored, and any exception other than cancellation is
                        // swallowed, so the completed item is still added.
                        RetrofitClient.discoveryApiService.triggerScan()
                    } catch (e: Exception) {
                        // Cancellation is rethrown so that cancelling the coroutine still works.
                        if (e is CancellationException) throw e
                    }

                    addNotification(
                        title = "$platformName download voltooid",
                        message = successMsg,
                        type = "youtube_download_complete"
                    )
                    if (context != null) {
                        NotificationHelper.showDownloadCompletedNotification(context, successMsg)
                    }
                } else {
                    // An auth failure takes precedence, then stderr, stdout and message in that
                    // order. For example, ok false with blank stderr and stdout "x" gives "x".
                    val errText = when {
                        DownloadAuthHelper.isAuthFailure(response) -> "Sessie verlopen: log opnieuw in om te downloaden."
                        response.stderr.isNotBlank() -> response.stderr
                        response.stdout.isNotBlank() -> response.stdout
                        response.message.isNotBlank() -> response.message
                        else -> "Onbekende fout bij downloaden"
                    }
                    addNotification(
                        title = "$platformName download mislukt",
                        message = errText,
                        type = "general"
                    )
                    if (context != null) {
                        NotificationHelper.showDownloadFailedNotification(context, errText)
                    }
                }
            } catch (e: Exception) {
                // Same rethrow as above, so cancellation never becomes a failure notification.
                if (e is CancellationException) throw e

                // Each flag matches either the exception type or a phrase in its message. The
                // flags can overlap, and the chain below sets precedence: 401, then timeout,
                // unknown host, connection failure, and finally a generic error.
                val isTimeout = e is java.net.SocketTimeoutException ||
                    e.message?.contains("timeout", ignoreCase = true) == true

                val isUnknownHost = e is java.net.UnknownHostException ||
                    e.message?.contains("Unable to resolve host", ignoreCase = true) == true ||
                    e.message?.contains("UnknownHostException", ignoreCase = true) == true ||
                    e.message?.contains("No address associated with hostname", ignoreCase = true) == true

                val isConnectionFailure = e is java.net.ConnectException ||
                    e is java.net.SocketException ||
                    e.message?.contains("Failed to connect", ignoreCase = true) == true ||
                    e.message?.contains("Connection refused", ignoreCase = true) == true

                if (DownloadAuthHelper.isHttp401(e)) {
                    val errText = "Sessie verlopen: log opnieuw in om te downloaden."
                    addNotification(
                        title = "$platformName download mislukt",
                        message = errText,
                        type = "general"
                    )
                    if (context != null) {
                        NotificationHelper.showDownloadFailedNotification(context, errText)
                    }
                } else if (isTimeout) {
                    // Server may still be processing the download — not a hard failure
                    val timeoutMsg = "De server verwerkt het downloadverzoek op de achtergrond. De liveset verschijnt automatisch in je bibliotheek zodra de conversie klaar is."
                    // A timeout is recorded with the completed type and title rather than as a
                    // failure, with a message saying the server is still processing.
                    addNotification(
                        title = "$platformName download voltooid",
                        message = timeoutMsg,
                        type = "youtube_download_complete"
                    )
                    if (context != null) {
                        NotificationHelper.showDownloadCompletedNotification(context, "Download wordt verwerkt op Beelink...")
                    }
                } else if (isUnknownHost) {
                    // The message notes that the download may still have started on the server.
                    val errText = "Geen internetverbinding — de server is niet bereikbaar. De download is mogelijk wel in gang gezet op de server."
                    addNotification(
                        title = "Netwerkfout: Server niet bereikbaar",
                        message = errText,
                        type = "general"
                    )
                    if (context != null) {
                        NotificationHelper.showDownloadFailedNotification(context, errText)
                    }
                } else if (isConnectionFailure) {
                    val errText = "Netwerkfout: Geen verbinding met server. De download is mogelijk wel gestart op de server."
                    addNotification(
                        title = "Netwerkfout: Geen verbinding met server",
                        message = errText,
                        type = "general"
                    )
                    if (context != null) {
                        NotificationHelper.showDownloadFailedNotification(context, errText)
                    }
                } else {
                    // Falls back to fixed text when the exception has no localized message.
                    val errText = e.localizedMessage ?: "Er is een onbekende fout opgetreden bij het downloaden."
                    addNotification(
                        title = "$platformName download fout",
                        message = errText,
                        type = "general"
                    )
                    if (context != null) {
                        NotificationHelper.showDownloadFailedNotification(context, errText)
                    }
                }
            }
        }
    }
}
