package ir.alrorel.app

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Process
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class FocusTest {
  private val context = RuntimeEnvironment.getApplication()
  private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
  private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
  private val countdown get() = notifications.getNotification(3852)

  @Test
  fun pageShowsACountdownOrAPausedLineAndEndsIt() {
    val app = Host.start()
    val missing = Host.call(app, "FocusActivity", "show", """{"who":"سارا"}""")
    assertTrue(missing, missing.contains("\"code\":\"INVALID\""))

    val endsAt = System.currentTimeMillis() + 25 * 60_000L
    Host.call(app, "FocusActivity", "show", """{"title":"ریاضی","who":"سارا","tint":"#3366FF","endsAt":$endsAt,"url":"/focus"}""")
    assertEquals("زمان تمرکز", countdown.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("ریاضی، سارا", countdown.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(endsAt, countdown.`when`)
    assertTrue(countdown.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN))
    assertEquals(listOf(endsAt), alarms.scheduledAlarms.map { it.triggerAtTime })

    Host.call(app, "FocusActivity", "show", """{"title":"ریاضی","remaining":61500}""")
    assertEquals("زمان تمرکز، مکث", countdown.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("ریاضی، ۰۱:۰۲ مانده", countdown.extras.getString(Notification.EXTRA_TEXT))
    assertTrue(alarms.scheduledAlarms.isEmpty())

    Host.call(app, "FocusActivity", "show", """{"title":"ریاضی","endsAt":$endsAt}""")
    Host.call(app, "FocusActivity", "end")
    assertNull(countdown)
    assertTrue(alarms.scheduledAlarms.isEmpty())
  }

  @Test
  fun endAlarmDropsTheCountdownAndSaysFocusIsOverUnlessTheAppIsInFront() {
    fun fireEnd() {
      FocusTimer.show(context, "ریاضی", "", null, System.currentTimeMillis() + 60_000L, 0, "/focus")
      alarms.scheduledAlarms.single().operation!!.send()
      Host.waitFor { countdown == null }
    }
    fireEnd()
    assertNull(notifications.getNotification("focus-end".hashCode()))

    shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
      ActivityManager.RunningAppProcessInfo(context.packageName, Process.myPid(), null).apply {
        importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
      }))
    fireEnd()
    val over = notifications.getNotification("focus-end".hashCode())
    assertEquals("زمان تمرکز تمام شد", over.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("آفرین! وقت «ریاضی» تمام شد.", over.extras.getString(Notification.EXTRA_TEXT))
  }
}
