package ir.alrorel.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class FamilyNotificationsTest {
  private val context = RuntimeEnvironment.getApplication()
  private val store = NotificationStore(context)
  private val notificationManager = context.getSystemService(NotificationManager::class.java)
  private val notifications = shadowOf(notificationManager)
  private val alarmManager = context.getSystemService(AlarmManager::class.java)
  private val alarms = shadowOf(alarmManager)
  private val api = LocalApi()
  private val now = System.currentTimeMillis()
  private val hour = 3_600_000L

  @Before
  fun hostStartsWorkManager() {
    // What androidx.startup does on a device; the task executor runs nothing, so no database opens.
    if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().setTaskExecutor { }.build())
  }

  @After
  fun stopServer() = api.close()

  private fun pair() {
    store.apiUrl = "${api.url}/"
    store.appUrl = "https://app.example/"
    store.deviceToken = "t1"
  }

  private fun reminder(id: String, at: Long) = JSONObject().put("id", id).put("title", "یادآوری $id").put("body", "کلاس")
    .put("url", "/today").put("actions", JSONArray().put("done").put("snooze")).put("at", at)
    .put("done", JSONObject().put("eventId", "e1").put("childId", "c1").put("dateKey", "2026-12-16"))

  private fun sync() = TestWorkerBuilder.from(context, NotificationSyncWorker::class.java, Executors.newSingleThreadExecutor())
    .build().doWork()

  private fun shown(id: String): Notification? = notifications.getNotification(id.hashCode())

  @Test
  fun pageEnablesSetsRemindersAndDisables() {
    val app = Host.start()
    val permissions = Host.call(app, "FamilyNotifications", "checkPermissions")
    assertTrue(permissions, permissions.contains("\"notifications\":"))
    val missing = Host.call(app, "FamilyNotifications", "enable", """{"apiUrl":"${api.url}","appUrl":"https://app.example"}""")
    assertTrue(missing, missing.contains("\"code\":\"INVALID\""))
    assertFalse(store.enabled)

    val js = Host.call(app, "FamilyNotifications", "enable",
      """{"apiUrl":"${api.url}","appUrl":"https://app.example","deviceToken":"t1"}""")
    assertTrue(js, js.contains("\"success\":true"))
    assertEquals(listOf(api.url, "https://app.example", "t1"), listOf(store.apiUrl, store.appUrl, store.deviceToken))

    Host.call(app, "FamilyNotifications", "setReminders", JSONObject().put("reminders", JSONArray().put(reminder("r1", now + hour))).toString())
    assertEquals(listOf(now + hour), alarms.scheduledAlarms.map { it.triggerAtTime })

    Host.call(app, "FamilyNotifications", "disable")
    assertFalse(store.enabled)
    assertTrue(alarms.scheduledAlarms.isEmpty())
  }

  @Test
  fun syncShowsNewNotificationsOnceArmsUpcomingAndMovesSince() {
    pair()
    store.since = "2026-12-16T09:00:00Z"
    api.body = JSONObject()
      .put("notifications", JSONArray()
        .put(JSONObject().put("id", "n1").put("title", "تأیید کار").put("body", "سارا کارش را انجام داد")
          .put("completionId", "c9").put("actions", JSONArray().put("approve")))
        .put(JSONObject().put("id", "r1").put("reminder", true).put("title", "یادآوری")))
      .put("upcoming", JSONArray().put(reminder("u1", now + hour)))
      .put("now", "2026-12-16T10:00:00Z")
      .toString()

    assertEquals(ListenableWorker.Result.success(), sync())
    assertEquals("GET /api/v1/notifications/device/feed?since=2026-12-16T09%3A00%3A00Z t1 ", api.requests[0])
    val shown = shown("n1")!!
    assertEquals("تأیید کار", shown.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(listOf("تأیید"), shown.actions.map { it.title.toString() })
    assertEquals(null, shown("r1"))
    assertTrue(store.wasPosted("r1"))
    assertEquals(listOf(now + hour), alarms.scheduledAlarms.map { it.triggerAtTime })
    assertEquals("2026-12-16T10:00:00Z", store.since)

    notificationManager.cancelAll()
    sync()
    assertEquals(0, notifications.size())
  }

  @Test
  fun syncUnpairsOnARejectedTokenAndRetriesOnAServerError() {
    pair()
    api.status = 500
    assertEquals(ListenableWorker.Result.retry(), sync())
    assertTrue(store.enabled)
    api.status = 401
    assertEquals(ListenableWorker.Result.success(), sync())
    assertFalse(store.enabled)
  }

  @Test
  fun buttonsPostTheirRouteAndAFailureRepostsTheNotification() {
    pair()
    val item = JSONObject(reminder("n2", now).toString()).put("completionId", "c9").put("actions", JSONArray().put("approve").put("done"))
    Notifier.show(context, "n2", "کار سارا", "انجام شد", "/tasks", Notifier.CHANNEL_NEWS, item)
    val (approve, done) = shown("n2")!!.actions

    approve.actionIntent.send()
    Host.waitFor { api.requests.size == 1 }
    assertEquals("POST /api/v1/completions/device/approve t1 {\"completionId\":\"c9\"}", api.requests[0])

    api.status = 500
    done.actionIntent.send()
    Host.waitFor { api.requests.size == 2 && shown("n2") != null }
    assertEquals("POST /api/v1/completions/device/done t1 ${item.getJSONObject("done")}", api.requests[1])
    val again = shown("n2")!!
    assertEquals("از اینجا نشد. بزنید تا در کیدزیار ببینید.", again.extras.getString(Notification.EXTRA_TEXT))
    assertEquals(0, again.actions?.size ?: 0)
    assertEquals("https://app.example/tasks", shadowOf(again.contentIntent).savedIntent.dataString)
  }

  @Test
  fun remindersReplaceTheirAlarmsShowWhenDueAndSnooze() {
    ReminderScheduler.replace(context, listOf(reminder("a", now + hour), reminder("past", now - hour)))
    ReminderScheduler.replace(context, listOf(reminder("b", now + 2 * hour)))
    val alarm = alarms.scheduledAlarms.single()
    assertEquals(now + 2 * hour, alarm.triggerAtTime)

    alarm.operation!!.send()
    Host.waitFor { shown("b") != null }
    val shown = shown("b")!!
    assertEquals(Notifier.CHANNEL_REMINDERS, shown.channelId)
    assertEquals(listOf("انجام شد", "۱۰ دقیقه بعد"), shown.actions.map { it.title.toString() })

    alarmManager.cancel(alarm.operation!!)
    shown.actions[1].actionIntent.send()
    Host.waitFor { alarms.scheduledAlarms.isNotEmpty() }
    val snoozed = alarms.scheduledAlarms.single().triggerAtTime - System.currentTimeMillis()
    assertTrue("$snoozed", snoozed in 9 * 60_000L..10 * 60_000L)
    assertEquals(null, shown("b"))
  }
}
