/*
 * Runs dictation as a foreground service so the microphone can stay in use while the keyboard is
 * not in front. Callers use start, which asks the platform to launch the service, and
 * onStartCommand then promotes it to the foreground with an ongoing notification; stop ends it.
 * The notification's body and Finish action both send an intent back to this same service, and
 * that intent only runs the shared onFinishRequested callback, which the caller must set
 * beforehand.
 */
package com.obneza.keyboard

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * Foreground service that keeps dictation listening in the background, with an ongoing
 * notification whose action finishes the dictation.
 */
class ListeningService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The notification's Finish action.
        if (intent?.action == ACTION_FINISH) {
            // Whatever callback is registered when the tap arrives runs; if none is set, the tap
            // does nothing, and the service is not stopped here.
            onFinishRequested?.invoke()
            return START_NOT_STICKY
        }
        try {
            val notification = notification()
            // Android 10 added the overload taking a foreground service type, so the microphone
            // type is only declared there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
            } else {
                @Suppress("DEPRECATION")
                startForeground(ID, notification)
            }
        } catch (e: Exception) {
            // Going to the foreground can be refused; stop instead of failing.
            Log.w(TAG, "Couldn't keep listening in the background", e)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /** Builds the ongoing listening notification, creating its channel first. */
    private fun notification(): Notification {
        // Creating a channel that already exists doesn't duplicate it, so building the
        // notification on every start is harmless.
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(
                CHANNEL, getString(R.string.listening_channel),
                NotificationManager.IMPORTANCE_LOW,
            ).apply { setShowBadge(false) },
        )
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across builds, and
        // Android 12 and later require a mutability flag.
        val finish = PendingIntent.getService(
            this, 0,
            Intent(this, ListeningService::class.java).setAction(ACTION_FINISH),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(getString(R.string.listening_title))
            .setContentText(getString(R.string.listening_text))
            .setContentIntent(finish)
            .addAction(Notification.Action.Builder(null, getString(R.string.listening_finish), finish).build())
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
    }

    companion object {
        private const val TAG = "ListeningService"
        /**
         * Marks finish intents apart from start intents, which carry no action.
         */
        private const val ACTION_FINISH = "com.obneza.keyboard.FINISH_DICTATION"
        private const val CHANNEL = "listening"
        private const val ID = 1

        /** Called when the notification's Finish action is tapped. */
        var onFinishRequested: (() -> Unit)? = null

        /**
         * Returns false instead of throwing when the platform refuses to start the service.
         */
        fun start(context: Context): Boolean = try {
            context.startForegroundService(Intent(context, ListeningService::class.java))
            true
        } catch (e: Exception) {
            Log.w(TAG, "Not allowed to start", e)
            false
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ListeningService::class.java))
        }
    }
}
