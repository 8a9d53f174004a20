/*
 * Drives a focus session's two notifications: an ongoing countdown and an alert that an alarm
 * fires when the session ends. show() re-arms the end alarm first, then posts either a ticking
 * chronometer (end time in the future) or a static paused line with the time left. The alarm's
 * broadcast reaches EndReceiver, which removes the countdown and, unless the app is in the
 * foreground, posts the finished alert through Notifier. end() removes both the countdown and the
 * pending alarm. The three paths stay in step only through the shared ids and action string.
 */
package ir.alrorel.app

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Shows (or clears) a live on-screen countdown for a focus session, and
 * arms the "focus over" alert at the same instant.
 */
object FocusTimer {
  /**
   * Fixed id, so each show() replaces the previous countdown instead of stacking a new one. It is
   * also the request code of the tap intent.
   */
  private const val NOTIFICATION_ID = 3852
  private const val CHANNEL = "focus"
  private const val ACTION_END = "ir.alrorel.app.FOCUS_END"
  private const val EXTRA_TITLE = "title"
  private const val EXTRA_URL = "url"
  /**
   * Request code of the end alarm. PendingIntent matching ignores extras, so every endIntent built
   * with this code and action refers to the same single alarm.
   */
  private const val END_REQUEST_CODE = 3853

  /** @param endsAt epoch ms when the session ends, or null when it is not counting down. */
  fun show(
      context: Context,
      title: String,
      who: String,
      tint: String?,
      endsAt: Long?,
      remaining: Long,
      url: String?,
  ) {
    val manager = NotificationManagerCompat.from(context)
    // Arm the end-of-session alert regardless of whether the live countdown
    // below can actually be shown. The alert opens `url` when tapped.
    armEnd(context, endsAt, title, url)
    if (!manager.areNotificationsEnabled()) return
    ensureChannel(context)
    // False when endsAt is null or already past, so an overdue session falls into the paused
    // layout and shows `remaining`.
    val countsDown = endsAt != null && endsAt > System.currentTimeMillis()
    // Append whose session this is when known.
    val body = if (who.isNotEmpty()) "$title، $who" else title
    val builder = NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(if (countsDown) "زمان تمرکز" else "زمان تمرکز، مکث")
        // For counts, the chronometer below already shows the clock — don't
        // also bake "mm:ss" into the text, or it's displayed twice.
        .setContentText(if (countsDown) body else "$body، ${clock(remaining)} مانده")
        .setContentIntent(openIntent(context, url))
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .apply {
          // Tint the notification with the given colour when it parses.
          val accent = parseColor(tint)
          if (accent != null) setColor(accent)
        }
    // endsAt is checked again because the Boolean countsDown gives no smart cast to Long.
    // setTimeoutAfter drops the notification when the count reaches zero: an end 90 000 ms away
    // gives a 90 s timeout.
    if (countsDown && endsAt != null) {
      // A chronometer renders as a ticking countdown in the status bar and
      // shade with no per-second update from us needed.
      builder.setWhen(endsAt)
          .setShowWhen(true)
          .setUsesChronometer(true)
          .setChronometerCountDown(true)
          .setTimeoutAfter(endsAt - System.currentTimeMillis())
    } else {
      // In the paused state the text already carries the time left, so no timestamp is shown.
      builder.setShowWhen(false)
    }
    // Android 16+: ask for the ongoing notification to be promoted to a
    // status-bar chip, passed as an extra by its key name.
    if (Build.VERSION.SDK_INT >= 36) {
      val extras = Bundle()
      extras.putBoolean("android.requestPromotedOngoing", true)
      builder.addExtras(extras)
    }
    try {
      manager.notify(NOTIFICATION_ID, builder.build())
    } catch (_: SecurityException) {
      // Notification permission was revoked; keep everything else working.
    }
  }

  fun end(context: Context) {
    NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    val manager = context.getSystemService(AlarmManager::class.java)
    // The blank title and null url don't matter here: extras are not compared, so this cancels the
    // alarm armed by armEnd.
    manager.cancel(endIntent(context, "", null))
  }

  /**
   * Runs on every show. Re-creating an existing channel id updates its name and description but
   * keeps any importance the user changed.
   */
  private fun ensureChannel(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java)
    val channel = NotificationChannel(
        CHANNEL,
        "زمان\u200cسنج تمرکز",
        NotificationManager.IMPORTANCE_LOW,
    )
    channel.description = "زمان باقی\u200cمانده تمرکز، روی صفحه قفل"
    channel.setShowBadge(false)
    manager.createNotificationChannel(channel)
  }

  /**
   * Schedules the "focus is over" alert, preferring an exact alarm when
   * permitted and falling back to an inexact one otherwise.
   */
  private fun armEnd(context: Context, endsAt: Long?, title: String, url: String?) {
    val manager = context.getSystemService(AlarmManager::class.java)
    val intent = endIntent(context, title, url)
    // Cancels first, so a pause (null endsAt) or an end time already passed leaves no stale alarm
    // behind.
    manager.cancel(intent)
    if (endsAt == null || endsAt <= System.currentTimeMillis()) return
    try {
      if (ReminderScheduler.canScheduleExact(context)) {
        // RTC_WAKEUP uses wall-clock time and wakes the device, and the AllowWhileIdle variants
        // still fire in Doze.
        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endsAt, intent)
      } else {
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endsAt, intent)
      }
    } catch (_: SecurityException) {
      // Exact-alarm permission was revoked between the check and the call.
      manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, endsAt, intent)
    }
  }

  /**
   * FLAG_UPDATE_CURRENT swaps in the latest title and url on the one shared alarm intent.
   */
  private fun endIntent(context: Context, title: String, url: String?): PendingIntent =
      PendingIntent.getBroadcast(
          context,
          END_REQUEST_CODE,
          Intent(context, EndReceiver::class.java).apply {
            action = ACTION_END
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_URL, url)
          },
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

  private fun openIntent(context: Context, url: String?): PendingIntent {
    // Notifier's intent, as for the end alert: SINGLE_TOP reuses a MainActivity already on top
    // instead of stacking a new one, and url opens the session's page.
    return PendingIntent.getActivity(
        context,
        NOTIFICATION_ID,
        Notifier.openIntent(context, url),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }

  private fun parseColor(hex: String?): Int? =
      try {
        // Null or blank gives null. A string Color.parseColor can't read throws and also gives
        // null, so the default colour stays.
        if (hex.isNullOrBlank()) null else Color.parseColor(hex)
      } catch (_: IllegalArgumentException) {
        null
      }

  /** Formats the time left as "mm:ss" in Persian digits, rounding up to the second. */
  private fun clock(ms: Long): String {
    // Rounds up, so any part of a second counts: 61 500 ms gives (61 500 + 999) / 1000 = 62 s,
    // which is 1 min 2 s, shown as "01:02".
    val total = (ms + 999) / 1000
    val m = total / 60
    val s = total % 60
    // Shifts each ASCII digit to the Extended Arabic-Indic digit at the same offset from U+06F0.
    // Colons pass through unchanged.
    return String.format("%02d:%02d", m, s).map { ch ->
      if (ch in '0'..'9') ch + (0x06F0 - 0x0030) else ch
    }.joinToString("")
  }

  /** Fires when a focus session's end alarm goes off. */
  class EndReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      // Ignores any broadcast that doesn't carry the end action.
      if (intent.action != ACTION_END) return
      // Removes the countdown even if its timeout has not yet fired.
      NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
      // Skip the "focus is over" notification while the app is in the foreground.
      val state = ActivityManager.RunningAppProcessInfo()
      ActivityManager.getMyMemoryState(state)
      if (state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) return
      // A missing title leaves empty quotes in the message instead of failing.
      val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
      Notifier.show(
          context,
          "focus-end",
          "زمان تمرکز تمام شد",
          "آفرین! وقت «$title» تمام شد.",
          intent.getStringExtra(EXTRA_URL),
          Notifier.CHANNEL_REMINDERS,
      )
    }
  }
}
