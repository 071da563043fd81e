/*
 * Builds and posts the app's notifications for downloads, playlist progress, completed and failed
 * downloads, ready-to-install updates and track recognition, on two notification channels. Every
 * public show method recreates its channel first, builds a NotificationCompat notification with
 * shared tap and "Wissen" PendingIntents, and posts it through NotificationManagerCompat. A
 * SecurityException from posting is swallowed, so a missing notification permission does not stop
 * the caller. Completion and failure cancel the fixed progress ID 1001, which is also the ID that
 * createForegroundInfo hands to WorkManager. Track recognition derives each notification ID from
 * the track index, so every track gets its own entry.
 */
package com.example.beatmonkey.crystal.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.ForegroundInfo
import com.example.beatmonkey.crystal.MainActivity
import com.example.beatmonkey.crystal.R
import com.example.beatmonkey.crystal.data.OtaUpdatePolicy
import com.example.beatmonkey.crystal.data.UpdateChecker
import com.example.beatmonkey.crystal.receiver.ClearNotificationReceiver
import com.example.beatmonkey.crystal.receiver.TrackResolveReceiver
import java.io.File

/**
 * Helper class voor het maken en beheren van BeatMonkey notificaties.
 * Bevat de notificatie logica voor downloads, updates en trackherkenning.
 */
object NotificationHelper {

    private const val CHANNEL_NAME = "BeatMonkey Downloads"
    private const val CHANNEL_DESC = "Notificaties voor BeatMonkey YouTube downloads"
    private const val CYAN_COLOR = 0xFF00BCD4.toInt()

    /**
     * Shared by all download, playlist and update notifications, and used by
     * createNotificationChannel when it registers the channel.
     */
    const val CHANNEL_ID = "beatmonkey_downloads"
    /**
     * The getter returns the same key on every read, so all notifications given this group are
     * bundled together by the system.
     */
    private val NOTIFICATION_GROUP: String
        get() = "com.example.beatmonkey.crystal.DOWNLOADS"
    /**
     * The indeterminate download, playlist progress and foreground notifications all post under
     * this ID, so each one replaces the previous, and completion or failure clears it by this ID.
     */
    const val NOTIFICATION_ID_PROGRESS = 1001
    const val NOTIFICATION_ID_COMPLETED = 1002
    const val NOTIFICATION_ID_FAILED = 1003
    const val NOTIFICATION_ID_UPDATE = 2001

    /**
     * Maakt het notification channel aan (voor Android 8+)
     */
    fun createNotificationChannel(context: Context) {
        // Default importance makes the download notifications non-heads-up, unlike the track
        // channel, which is created with IMPORTANCE_HIGH.
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance).apply {
            description = CHANNEL_DESC
            enableLights(true)
            lightColor = CYAN_COLOR
        }

        // Creating a channel whose ID already exists does not add a second channel, so calling
        // this before every notification, as the show methods do, is harmless.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager?.createNotificationChannel(channel)
    }

    /**
     * Maak PendingIntent om app te openen
     */
    private fun createOpenAppPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one, and
            // NEW_TASK is needed because the intent may be fired from outside an activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("SHOW_PLAYER", false)
        }

        // Request code 0 and FLAG_UPDATE_CURRENT make every notification share one PendingIntent
        // for opening the app, with its extras refreshed on each call; FLAG_IMMUTABLE keeps the
        // system or other apps from altering the intent.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Maak PendingIntent om notificatie te wissen
     */
    private fun createClearPendingIntent(context: Context, notificationId: Int): PendingIntent {
        // The receiver reads extra_notification_id to know which notification to dismiss, so this
        // value must match the ID the notification is posted with.
        val intent = Intent(context, ClearNotificationReceiver::class.java).apply {
            action = ClearNotificationReceiver.ACTION_CLEAR_NOTIFICATION
            putExtra("extra_notification_id", notificationId)
        }

        // The notification ID doubles as the request code because extras do not count when
        // PendingIntents are matched; with one shared code, FLAG_UPDATE_CURRENT would overwrite
        // the ID inside every earlier "Wissen" button.
        return PendingIntent.getBroadcast(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Bouw de download started notificatie builder
     */
    fun buildDownloadStartedNotification(context: Context, title: String? = null): NotificationCompat.Builder {
        // Returns an unbuilt builder so both the posted notification and the WorkManager
        // ForegroundInfo share the same look.
        createNotificationChannel(context)

        val contentIntent = createOpenAppPendingIntent(context)
        val clearIntent = createClearPendingIntent(context, NOTIFICATION_ID_PROGRESS)
        // A null or blank title falls back to the generic text; for example, "Song" gives
        // "Download gestart: Song".
        val contentText = title?.takeIf { it.isNotBlank() }?.let { "Download gestart: $it" }
            ?: "Download en conversie naar MP3 is gestart..."

        // Ongoing plus setProgress(0, 0, true) shows an animated bar with no percentage that the
        // user cannot swipe away; it stays until it is replaced or cancelled under the same ID.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_discoball)
            .setContentTitle("BeatMonkey")
            .setContentText(contentText)
            .setSubText("Download")
            .setColor(CYAN_COLOR)
            .setGroup(NOTIFICATION_GROUP)
            .setContentIntent(contentIntent)
            .addAction(0, "Wissen", clearIntent)
            .setOngoing(true)
            .setProgress(0, 0, true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
    }

    /**
     * Toon een notificatie dat de download is gestart
     * @param context De context
     * @param title De titel van de video/nummer (optioneel)
     * @param notificationId ID van de notificatie (standaard 1001)
     */
    fun showDownloadStartedNotification(context: Context, title: String? = null, notificationId: Int = NOTIFICATION_ID_PROGRESS) {
        // The build step sits inside the try as well, so any exception while creating the channel
        // or intents is also caught and only printed.
        try {
            val builder = buildDownloadStartedNotification(context, title)
                .clearActions()
                .addAction(0, "Wissen", createClearPendingIntent(context, notificationId))

            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (e: SecurityException) {
            // Permission not granted, ignore
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Creates ForegroundInfo to show download progress
     */
    fun createForegroundInfo(context: Context, title: String? = null): ForegroundInfo {
        // Always uses NOTIFICATION_ID_PROGRESS, so a later showDownloadCompletedNotification or
        // showDownloadFailedNotification removes this worker's notification as well.
        val notification = buildDownloadStartedNotification(context, title)
            .build()
        // The data-sync service type is passed as the third argument, which platforms that check
        // foreground service types require to match the declared type.
        return ForegroundInfo(
            NOTIFICATION_ID_PROGRESS,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
    }

    /**
     * Toon een notificatie met voortgang van playlist download
     * @param context De context
     * @param current Huidige track nummer
     * @param total Totaal aantal tracks
     * @param trackTitle Titel van de huidige track (optioneel)
     * @param notificationId ID van de notificatie (standaard 1001)
     */
    fun showPlaylistProgressNotification(
        context: Context,
        current: Int,
        total: Int,
        trackTitle: String? = null,
        notificationId: Int = NOTIFICATION_ID_PROGRESS
    ) {
        createNotificationChannel(context)

        val contentIntent = createOpenAppPendingIntent(context)
        // The clear button carries the same ID the progress notification is posted under, so
        // "Wissen" removes exactly this notification.
        val clearIntent = createClearPendingIntent(context, notificationId)
        // For example, current 3, total 10 and title "Intro" give "Track 3/10: Intro", and a blank
        // title gives "Track 3/10 gedownload...".
        val contentText = trackTitle?.takeIf { it.isNotBlank() }?.let {
            "Track $current/$total: $it"
        } ?: "Track $current/$total gedownload..."

        // Unlike the started notification, this one has a determinate bar: max is total and
        // progress is current, so 3 of 10 fills 30 percent.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_discoball)
            .setContentTitle("BeatMonkey")
            .setContentText(contentText)
            .setSubText("Playlist Download")
            .setColor(CYAN_COLOR)
            .setGroup(NOTIFICATION_GROUP)
            .setContentIntent(contentIntent)
            .addAction(0, "Wissen", clearIntent)
            .setOngoing(true)
            .setProgress(total, current, false)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        // Repeated calls with the same ID update the posted notification in place, so each track
        // step moves the same bar forward.
        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (e: SecurityException) {
            // Permission not granted, ignore
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Toon een notificatie dat de download is voltooid
     * @param context De context
     * @param title De titel van de track
     * @param artist De artiest van de track (optioneel)
     * @param isPlaylist Of dit een playlist download betreft
     * @param playlistCount Aantal tracks in de playlist (optioneel)
     * @param notificationId ID van de notificatie (standaard 1002)
     */
    fun showDownloadCompletedNotification(
        context: Context,
        title: String? = null,
        artist: String? = null,
        isPlaylist: Boolean = false,
        playlistCount: Int? = null,
        notificationId: Int = NOTIFICATION_ID_COMPLETED
    ) {
        // The progress cancel below always targets 1001, whatever ID the progress notification
        // used, and it runs before the completed notification is posted.
        createNotificationChannel(context)

        val contentIntent = createOpenAppPendingIntent(context)
        val clearIntent = createClearPendingIntent(context, notificationId)

        // Cancel the progress notification when download completes
        cancelNotification(context, NOTIFICATION_ID_PROGRESS)

        // The branches are checked in order: a playlist count wins over the track name, and the
        // track name wins over the generic text.
        val contentText = when {
            // A playlist flag without a count falls through to the title branches.
            isPlaylist && playlistCount != null -> "$playlistCount tracks gedownload! 🎵"
            // For example, artist "A" and title "B" give "A - B 🎵"; an artist with a blank title
            // gets the generic text, because the artist is never shown alone.
            !artist.isNullOrBlank() && !title.isNullOrBlank() -> "$artist - $title 🎵"
            !title.isNullOrBlank() -> "$title 🎵"
            else -> "Download voltooid! 🎵"
        }

        // High priority and auto-cancel make the result more noticeable and remove it once tapped,
        // unlike the ongoing progress notification.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_discoball)
            .setContentTitle("BeatMonkey - Download voltooid! 🎵")
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            .setColor(CYAN_COLOR)
            .setGroup(NOTIFICATION_GROUP)
            .setContentIntent(contentIntent)
            .addAction(0, "Wissen", clearIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (e: SecurityException) {
            // Permission not granted, ignore
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Toon een notificatie dat de download is mislukt
     * @param context De context
     * @param errorMessage Foutmelding (optioneel)
     * @param notificationId ID van de notificatie (standaard 1003)
     */
    fun showDownloadFailedNotification(
        context: Context,
        errorMessage: String? = null,
        notificationId: Int = NOTIFICATION_ID_FAILED
    ) {
        createNotificationChannel(context)

        val contentIntent = createOpenAppPendingIntent(context)
        val clearIntent = createClearPendingIntent(context, notificationId)

        // Cancel the progress notification when download fails
        cancelNotification(context, NOTIFICATION_ID_PROGRESS)

        // Only a null message gets the default text; any non-null message is shown as given.
        val contentText = errorMessage ?: "Er is een fout opgetreden bij het downloaden van de YouTube link."

        // BigTextStyle lets a long error message expand instead of being cut to one line.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_discoball)
            .setContentTitle("BeatMonkey - Download mislukt")
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            .setColor(CYAN_COLOR)
            .setGroup(NOTIFICATION_GROUP)
            .setContentIntent(contentIntent)
            .addAction(0, "Wissen", clearIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        try {
            NotificationManagerCompat.from(context).notify(notificationId, builder.build())
        } catch (e: SecurityException) {
            // Permission not granted, ignore
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Toon een notificatie dat de BeatMonkey APK update klaar is om te installeren.
     * Deze notificatie is tap-bare en opent de installer wanneer geklikt.
     * @param context De context
     * @param apkFile De gedownloade APK file
     * @param versionName De versienaam van de update (optioneel)
     * @param notificationId ID van de notificatie (standaard 2001)
     */
    fun showUpdateReadyNotification(
        context: Context,
        apkFile: File,
        versionName: String? = null,
        notificationId: Int = NOTIFICATION_ID_UPDATE
    ) {
        // The policy is read once per call and passed in, so the gate in
        // showUpdateReadyNotificationInternal decides whether the lambda ever runs; the returned
        // Boolean is ignored here.
        showUpdateReadyNotificationInternal(
            otaAllowed = OtaUpdatePolicy.isOtaUpdateAllowed(),
            notifyAction = {
                createNotificationChannel(context)

                // Create PendingIntent to open the APK installer directly
                val installIntent = UpdateChecker.createInstallIntent(context, apkFile)
                val installPendingIntent = PendingIntent.getActivity(
                    context,
                    notificationId,
                    installIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                val clearIntent = createClearPendingIntent(context, notificationId)

                val versionText = versionName?.let { " v$it" } ?: ""
                val contentTitle = "BeatMonkey$versionText"
                val contentText = "Update$versionText gereed voor installatie"

                val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_discoball)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSubText("Update")
                    .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
                    .setColor(CYAN_COLOR)
                    .setGroup(NOTIFICATION_GROUP)
                    .setContentIntent(installPendingIntent)
                    .addAction(0, "Wissen", clearIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)

                try {
                    // Tapping the notification fires the installer intent built by
                    // UpdateChecker.createInstallIntent for this APK, and auto-cancel removes the
                    // notification once tapped; "Wissen" uses a separate broadcast PendingIntent.
                    NotificationManagerCompat.from(context).notify(notificationId, builder.build())
                } catch (e: SecurityException) {
                    // Permission not granted, ignore
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        )
    }

    /**
     * Voert de notificatie actie alleen uit als OTA updates zijn toegestaan.
     * @return true als de actie is uitgevoerd
     */
    internal fun showUpdateReadyNotificationInternal(
        otaAllowed: Boolean = OtaUpdatePolicy.isOtaUpdateAllowed(),
        notifyAction: () -> Unit
    ): Boolean {
        // When updates are not allowed, notifyAction is never called, so no channel is created and
        // no intents are built.
        if (!otaAllowed) {
            return false
        }
        // The action runs synchronously on the caller's thread before true is returned.
        notifyAction()
        return true
    }

    /**
     * Annuleer een specifieke notificatie
     */
    fun cancelNotification(context: Context, id: Int) {
        // Uses the platform NotificationManager rather than the compat wrapper; an unknown or
        // already removed ID is simply ignored by the system.
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.cancel(id)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ─── Track Identification Notifications ───

    const val CHANNEL_ID_TRACK_ID = "beatmonkey_track_id"

    /**
     * Maakt het notification channel voor trackherkenning notificaties.
     */
    fun createTrackIdChannel(context: Context) {
        // IMPORTANCE_HIGH lets these notifications appear as heads-up banners, separate from the
        // download channel's default importance.
        val channel = NotificationChannel(
            CHANNEL_ID_TRACK_ID,
            "Trackherkenning",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Meldingen wanneer een track is herkend"
        }
        // Called before each track notification; an existing channel with this ID is not
        // duplicated.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        notificationManager?.createNotificationChannel(channel)
    }

    /** The track-ID notifications in the crate screen's names (set id, row index, crate title, DJ). */
    @JvmName("showTrackIdentifiedNotificationForCrate")
    fun showTrackIdentifiedNotification(
        context: Context, livesetId: String, index: Int, trackNumber: Int,
        artist: String, title: String, crateTitle: String, dj: String?
    ) = showTrackIdentifiedNotification(context, livesetId, index, trackNumber, artist, title, crateTitle, dj.orEmpty())

    @JvmName("showTrackNoMatchNotificationForCrate")
    fun showTrackNoMatchNotification(
        context: Context, livesetId: String, index: Int, trackNumber: Int, crateTitle: String, dj: String?
    ) = showTrackNoMatchNotification(context, livesetId, index, trackNumber, crateTitle, dj.orEmpty())

    @JvmName("showTrackErrorNotificationText")
    fun showTrackErrorNotification(context: Context, error: String?) =
        showTrackErrorNotification(context, errorMessage = error.orEmpty())

    /**
     * Toon een heads-up notificatie dat een track is herkend.
     * De gebruiker kan de herkenning toepassen of negeren.
     */
    fun showTrackIdentifiedNotification(
        context: Context,
        albumId: String,
        trackIndex: Int,
        trackNumber: Int,
        artist: String,
        title: String,
        setTitle: String,
        setArtist: String
    ) {
        createTrackIdChannel(context)

        // For example, setArtist "DJ" and setTitle "Live" give "DJ — Live"; a blank setTitle
        // leaves only "DJ".
        val subLine = if (setTitle.isNotBlank()) "$setArtist — $setTitle" else setArtist

        // Toepassen button → TrackResolveReceiver
        val applyIntent = Intent(context, TrackResolveReceiver::class.java).apply {
            // TrackResolveReceiver gets the album, track index and recognised artist and title
            // through these extras.
            action = TrackResolveReceiver.ACTION_RESOLVE_TRACK
            putExtra("album_id", albumId)
            putExtra("track_index", trackIndex)
            putExtra("resolved_artist", artist)
            putExtra("resolved_title", title)
        }
        // The track index is the request code, so each track's "Toepassen" button keeps its own
        // extras instead of FLAG_UPDATE_CURRENT overwriting another track's.
        val applyPending = PendingIntent.getBroadcast(
            context,
            trackIndex,
            applyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Negeren button → ClearNotificationReceiver
        val dismissIntent = Intent(context, ClearNotificationReceiver::class.java).apply {
            action = ClearNotificationReceiver.ACTION_CLEAR_NOTIFICATION
            // Must equal the ID passed to notify below, so that "Negeren" dismisses this exact
            // notification; for trackIndex 4 both are 10004.
            putExtra("extra_notification_id", 10000 + trackIndex)
        }
        // The request code equals the notification ID, as in createClearPendingIntent, so it stays
        // apart from the download and update "Wissen" buttons; for trackIndex 4 it is 10004.
        val dismissPending = PendingIntent.getBroadcast(
            context,
            10000 + trackIndex,
            dismissIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Uses built-in platform icons and no group or content intent, so tapping the body only
        // dismisses it through auto-cancel.
        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID_TRACK_ID)
            .setSmallIcon(android.R.drawable.ic_menu_search)
            .setContentTitle("🎵 Track herkend")
            .setContentText("$subLine\nTrack #$trackNumber → $artist — $title")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("$subLine\nTrack #$trackNumber → $artist — $title")
            )
            .addAction(android.R.drawable.ic_input_add, "Toepassen", applyPending)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Negeren", dismissPending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        try {
            // Posting again for the same track index replaces that track's earlier notification.
            NotificationManagerCompat.from(context).notify(10000 + trackIndex, notification)
        } catch (_: SecurityException) {
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Toon een notificatie dat een track niet kon worden herkend.
     */
    fun showTrackNoMatchNotification(
        context: Context,
        albumId: String,
        trackIndex: Int,
        trackNumber: Int,
        setTitle: String,
        setArtist: String,
        message: String = "Geen match gevonden in AudD"
    ) {
        createTrackIdChannel(context)

        // The same set line format as in showTrackIdentifiedNotification, so both notifications
        // show the set the same way.
        val subLine = if (setTitle.isNotBlank()) "$setArtist — $setTitle" else setArtist

        // The collapsed text leaves out the message; only the expanded BigTextStyle text shows it,
        // on a second line.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID_TRACK_ID)
            .setSmallIcon(android.R.drawable.ic_menu_search)
            .setContentTitle("🎵 Track niet herkend")
            .setContentText("$subLine — Track #$trackNumber")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("$subLine\nTrack #$trackNumber — $message")
            )
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        try {
            // The ID is 20000 plus the track index, so a repeated no-match for a track replaces its
            // earlier one; only a SecurityException is caught here.
            NotificationManagerCompat.from(context).notify(20000 + trackIndex, notification)
        } catch (_: SecurityException) {
        }
    }

    /**
     * Toon een notificatie bij een fout tijdens trackherkenning.
     */
    fun showTrackErrorNotification(context: Context, errorMessage: String) {
        createTrackIdChannel(context)

        // The error text is used for both the collapsed and expanded views, so long messages can
        // be read in full.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID_TRACK_ID)
            .setSmallIcon(android.R.drawable.ic_menu_search)
            .setContentTitle("❌ Fout bij trackherkenning")
            .setContentText(errorMessage)
            .setStyle(NotificationCompat.BigTextStyle().bigText(errorMessage))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        try {
            // A fixed ID means each new error replaces the previous error notification instead of
            // stacking.
            NotificationManagerCompat.from(context).notify(3000, notification)
        } catch (_: SecurityException) {
        }
    }
}
