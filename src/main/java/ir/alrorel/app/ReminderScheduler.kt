/*
 * Arms one alarm per reminder descriptor (a feed-shaped JSON object with "at", the epoch ms when it
 * is due). Each alarm's request code is the hash of the reminder id, so replace() can cancel the
 * alarms of the list stored in NotificationStore before it stores and arms the new one. A due alarm
 * reaches Receiver, which shows the reminder with its action buttons.
 */
package ir.alrorel.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import org.json.JSONObject

/** Schedules the local reminders the page and the feed hand over. */
object ReminderScheduler {
  private const val ACTION_REMIND = "ir.alrorel.app.REMINDER"
  private const val EXTRA_ITEM = "item"
  private const val SNOOZE_MS = 10 * 60 * 1000L

  /** Exact alarms need no permission below API 31. */
  fun canScheduleExact(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
      context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

  /** Cancels the stored reminders' alarms, stores [reminders] and arms those still ahead. */
  fun replace(context: Context, reminders: List<JSONObject>) {
    val store = NotificationStore(context)
    val manager = context.getSystemService(AlarmManager::class.java)
    for (old in store.reminders) manager.cancel(remindIntent(context, old))
    store.reminders = reminders
    val now = System.currentTimeMillis()
    for (item in reminders) {
      val at = item.optLong("at")
      if (at > now) arm(context, item, at)
    }
  }

  /** Arms the reminder again 10 minutes from now. */
  fun snooze(context: Context, item: JSONObject) {
    arm(context, item, System.currentTimeMillis() + SNOOZE_MS)
  }

  /** Exact when allowed, as FocusTimer.armEnd does. */
  private fun arm(context: Context, item: JSONObject, at: Long) {
    val manager = context.getSystemService(AlarmManager::class.java)
    val intent = remindIntent(context, item)
    try {
      if (canScheduleExact(context)) {
        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
      } else {
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
      }
    } catch (_: SecurityException) {
      manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent)
    }
  }

  /** Extras are not compared, so an intent built from the same id cancels the armed alarm. */
  private fun remindIntent(context: Context, item: JSONObject): PendingIntent =
    PendingIntent.getBroadcast(
      context,
      item.optString("id").hashCode(),
      Intent(context, Receiver::class.java).apply {
        action = ACTION_REMIND
        putExtra(EXTRA_ITEM, item.toString())
      },
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

  /** Fires when a reminder is due. */
  class Receiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (intent.action != ACTION_REMIND) return
      val item = try {
        JSONObject(intent.getStringExtra(EXTRA_ITEM) ?: return)
      } catch (_: Exception) {
        return
      }
      Notifier.show(
        context,
        item.optString("id"),
        item.optString("title", context.getString(R.string.app_name)),
        item.optString("body", ""),
        item.optString("url", null),
        Notifier.CHANNEL_REMINDERS,
        item,
      )
    }
  }
}
