/*
 * Acts on notification button taps. intent() packs the notification id, action, title, url,
 * channel and item JSON into a broadcast. onReceive checks these, removes the tapped notification,
 * and either snoozes locally or maps the action to an API route and body. It then POSTs on a
 * background thread kept alive by goAsync(). A failed POST re-posts a notification under the same
 * id that sends the user into the app.
 */
package ir.alrorel.app

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Handles taps on notification action buttons.
 *
 * Network calls run off the main thread and authenticate with the paired
 * device token.
 */
class NotificationActionReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != ACTION_BUTTON) return

    val id = intent.getStringExtra(EXTRA_ID) ?: return
    val action = intent.getStringExtra(EXTRA_ACTION) ?: return
    // Falls back to the app name for the title. A missing id or action drops the tap entirely.
    val title = intent.getStringExtra(EXTRA_TITLE) ?: context.getString(R.string.app_name)
    val url = intent.getStringExtra(EXTRA_URL)
    val channel = intent.getStringExtra(EXTRA_CHANNEL) ?: Notifier.CHANNEL_NEWS

    val item = try {
      // A missing or malformed item returns before the cancel below, so the notification stays on
      // screen.
      JSONObject(intent.getStringExtra(EXTRA_ITEM) ?: return)
    } catch (_: Exception) {
      return
    }

    // Cancelled before any work, and re-posted under the same id if the request fails.
    Notifier.cancel(context, id)

    // Snooze is handled locally without a request.
    if (action == "snooze") {
      ReminderScheduler.snooze(context, item)
      return
    }

    // Choose endpoint and body; unknown actions send nothing.
    val (route, body) = when (action) {
      "approve" -> "completions/device/approve" to JSONObject().put(
        "completionId",
        item.optString("completionId"),
      )
      "done" -> "completions/device/done" to item.optJSONObject("done")
      else -> return
    }
    // "done" sends the item's nested "done" object, and nothing is sent when that is absent.
    // "approve" sends an empty completionId when the item lacks one.
    if (body == null) return

    // goAsync keeps the broadcast alive after onReceive returns. finish sits in finally, so it
    // runs even if send or show throws.
    val pending = goAsync()
    Thread {
      try {
        if (!send(context, route, body)) {
          // Offline or unpaired. Never drop the tap silently: hand the user
          // to the app instead.
          Notifier.show(
            context,
            id,
            title,
            "از اینجا نشد. بزنید تا در کیدزیار ببینید.",
            url,
            channel,
          )
        }
      } finally {
        pending.finish()
      }
    }.start()
  }

  /**
   * True only for a 2xx status. False when the store is not paired, the URL won't parse, or any
   * I/O step throws.
   */
  private fun send(context: Context, route: String, body: JSONObject): Boolean {
    val store = NotificationStore(context)
    if (!store.enabled) return false

    val connection = try {
      // Trailing slashes are stripped, so a base with or without "/" gets exactly one slash before
      // api/v1.
      val url = URL("${store.apiUrl.trimEnd('/')}/api/v1/$route")
      (url.openConnection() as HttpURLConnection)
    } catch (_: Exception) {
      return false
    }

    return try {
      connection.requestMethod = "POST"
      connection.connectTimeout = 8000
      connection.readTimeout = 8000
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json")
      connection.setRequestProperty("X-Device-Token", store.deviceToken)
      // Kotlin's toByteArray() encodes as UTF-8, matching the JSON body.
      connection.outputStream.use { it.write(body.toString().toByteArray()) }
      // Reading responseCode sends the request and waits for the status line, bounded by
      // readTimeout.
      connection.responseCode in 200..299
    } catch (_: Exception) {
      false
    } finally {
      connection.disconnect()
    }
  }

  companion object {
    private const val ACTION_BUTTON = "ir.alrorel.app.NOTIFICATION_BUTTON"

    /**
     * The item travels as a string because JSONObject can't go into an Intent extra, and onReceive
     * parses it back.
     */
    fun intent(
      context: Context,
      id: String,
      action: String,
      title: String,
      url: String?,
      channel: String,
      item: JSONObject,
    ): PendingIntent {
      val intent = Intent(context, NotificationActionReceiver::class.java).apply {
        this.action = ACTION_BUTTON
        putExtra(EXTRA_ID, id)
        putExtra(EXTRA_ACTION, action)
        putExtra(EXTRA_TITLE, title)
        putExtra(EXTRA_URL, url)
        putExtra(EXTRA_CHANNEL, channel)
        putExtra(EXTRA_ITEM, item.toString())
      }
      // Per-button request code so two actions never collapse into one PendingIntent.
      return PendingIntent.getBroadcast(
        context,
        (id + ":" + action).hashCode(),
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }

    /**
     * Keys shared by intent() and onReceive. Changing one breaks taps from notifications already
     * posted.
     */
    private const val EXTRA_ID = "id"
    private const val EXTRA_ACTION = "action"
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_URL = "url"
    private const val EXTRA_CHANNEL = "channel"
    private const val EXTRA_ITEM = "item"
  }
}
