package com.valsatix.filmbashqurghuch.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import com.valsatix.filmbashqurghuch.MainActivity
import com.valsatix.filmbashqurghuch.R

/**
 * The notification shown while audio keeps playing in the background: the title, a tap that
 * reopens the app, and a play/pause action that follows the player's state.
 */
object PlaybackNotification {

    private const val CHANNEL_ID = "playback"
    private const val NOTIFICATION_ID = 4101
    private const val ACTION_TOGGLE = "com.valsatix.filmbashqurghuch.PLAYBACK_TOGGLE"

    private var manager: NotificationManager? = null
    private var receiver: BroadcastReceiver? = null
    private var receiverContext: Context? = null

    fun show(context: Context, player: Player, title: String) {
        // On API 33+ nothing is posted without the notification permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        val app = context.applicationContext
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager = nm
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    app.getString(R.string.playback_channel_name),
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }
        // The play/pause action flips the player and posts the notification again with the new state.
        if (receiver == null) {
            val r = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    player.playWhenReady = !player.playWhenReady
                    show(app, player, title)
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(r, IntentFilter(ACTION_TOGGLE), Context.RECEIVER_NOT_EXPORTED)
            } else {
                app.registerReceiver(r, IntentFilter(ACTION_TOGGLE))
            }
            receiver = r
            receiverContext = app
        }
        val open = PendingIntent.getActivity(
            app, 0,
            Intent(app, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val toggle = PendingIntent.getBroadcast(
            app, 1, Intent(ACTION_TOGGLE).setPackage(app.packageName), PendingIntent.FLAG_IMMUTABLE
        )
        val playing = player.playWhenReady
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_play)
            .setContentTitle(title)
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setOngoing(playing)
            .addAction(
                if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                app.getString(if (playing) R.string.playback_pause else R.string.playback_play),
                toggle
            )
            .build()
        nm.notify(NOTIFICATION_ID, notification)
    }

    fun hide() {
        manager?.cancel(NOTIFICATION_ID)
        receiver?.let { r -> receiverContext?.unregisterReceiver(r) }
        receiver = null
        receiverContext = null
    }
}
