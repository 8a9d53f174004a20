/*
 * Creates the two notification channels, builds notifications that open the app on a page and can
 * carry action buttons, and posts or cancels them. The string id is turned into id.hashCode(),
 * which serves as the notification id and as the request code of the open PendingIntent, so show()
 * and cancel() with the same id act on the same notification. openIntent resolves a relative url
 * against the stored app URL.
 */
package ir.alrorel.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

/** Channels, building and showing notifications with their action buttons. */
object Notifier {

    /**
     * The reminders channel gets high importance here and high priority in show(); news gets the
     * default.
     */
    const val CHANNEL_REMINDERS = "reminders"
    const val CHANNEL_NEWS = "news"

    /** Persian labels for the action buttons. */
    private val BUTTONS = mapOf(
        "approve" to "تأیید",
        "done" to "انجام شد",
        "snooze" to "۱۰ دقیقه بعد",
    )

    /** (Re)creates the channels; safe to call repeatedly. */
    fun ensureChannels(context: Context) {
        // Creating a channel that already exists only updates its name and description; importance
        // stays as the user left it.
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_REMINDERS,
                "یادآوری\u200cها",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "یادآوری کلاس\u200cها، کارها و برنامه روز"
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_NEWS,
                "اعلان\u200cهای خانواده",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "تأیید کارها، امتیازها، پرداخت\u200cها و درخواست\u200cها"
            },
        )
    }

    fun show(
        context: Context,
        id: String,
        title: String,
        body: String,
        url: String?,
        channel: String,
        item: JSONObject? = null,
    ) {
        // When the user has turned notifications off for the app, nothing is built or posted.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        ensureChannels(context)

        // Opens the app on this notification's page.
        val openPending = PendingIntent.getActivity(
            context,
            id.hashCode(),
            openIntent(context, url),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // setPriority matters only on devices without channels; on newer ones the channel
        // importance decides.
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(openPending)
            .setPriority(
                if (channel == CHANNEL_REMINDERS) NotificationCompat.PRIORITY_HIGH
                else NotificationCompat.PRIORITY_DEFAULT,
            )

        // Action buttons for the item's actions that have a label.
        val actions = item?.optJSONArray("actions")
        if (item != null && actions != null) {
            for (i in 0 until actions.length()) {
                val action = actions.optString(i)
                // Unknown action names are skipped; for actions ["done", "archive"], only one
                // button is added.
                val label = BUTTONS[action] ?: continue
                val pending = NotificationActionReceiver.intent(
                    context, id, action, title, url, channel, item,
                )
                builder.addAction(0, label, pending)
            }
        }

        try {
            // Posting again with the same id replaces the notification already shown.
            NotificationManagerCompat.from(context).notify(id.hashCode(), builder.build())
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS not granted — nothing to do.
        }
    }

    fun cancel(context: Context, id: String) {
        NotificationManagerCompat.from(context).cancel(id.hashCode())
    }

    /** Opens the app, on the right page, reusing the running task if there is one. */
    fun openIntent(context: Context, url: String?): Intent {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            // SINGLE_TOP passes the intent to an existing top MainActivity through onNewIntent
            // instead of creating a second one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val base = NotificationStore(context).appUrl
        // Without a url or a stored app URL, the intent carries no data and simply opens the app.
        if (!url.isNullOrBlank() && base.isNotBlank()) {
            // Full URLs starting with "http" (which includes "https") are used as they are; a path
            // like "/tasks/5" gets appended to the base after its trailing "/" is removed.
            val target = if (url.startsWith("http")) url else base.trimEnd('/') + url
            intent.data = Uri.parse(target)
        }
        return intent
    }
}
