package ir.alrorel.app

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class WidgetTest {
  private val context = RuntimeEnvironment.getApplication()
  private val widgets = shadowOf(AppWidgetManager.getInstance(context))
  private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("Asia/Tehran") }.format(Date())
  private val now = System.currentTimeMillis()
  private val hour = 3_600_000L
  private val api = LocalApi()

  @After
  fun stopServer() = api.close()

  /** Item n fills the hour that ends n - 0.5 hours from now: the first is past, the second current, the third done. */
  private fun items(count: Int) = JSONArray((0 until count).map { n ->
    JSONObject().put("title", "کار $n").put("time", "%02d:30".format(8 + n)).put("who", if (n == 0) "سارا" else "")
      .put("start", now + (n - 1) * hour - hour / 2).put("end", now + n * hour - hour / 2)
      .put("task", true).put("done", n == 2).put("color", "#FF0000")
      .put("targets", JSONArray().put(JSONObject().put("eventId", "e$n").put("childId", "c1").put("dateKey", today).put("done", n == 2)))
  })

  private fun payload(count: Int, dateKey: String = today, api: String? = null) = JSONObject()
    .put("home", "/home")
    .put("days", JSONArray().put(JSONObject().put("dateKey", dateKey).put("day", "شنبه 25 آذر 1405")
      .put("tasks", count).put("left", count - 1).put("items", items(count))))
    .apply { if (api != null) put("api", JSONObject().put("url", api).put("token", "t1").put("client", "widget")) }
    .toString()

  private fun placeWidget() = widgets.createWidget(KidsyarWidget::class.java, R.layout.widget_message)

  private fun view(id: Int) = widgets.getViewFor(id)
  private fun text(id: Int, viewId: Int) = view(id).findViewById<TextView>(viewId).text.toString()
  private fun rows(id: Int) = view(id).findViewById<ViewGroup>(R.id.widget_rows)

  @Test
  fun saveAndClearFromThePageRedrawTheWidget() {
    val id = placeWidget()
    val app = Host.start()
    val js = Host.call(app, "HomeWidget", "save", JSONObject().put("data", payload(3)).toString())
    assertTrue(js, js.contains("\"success\":true"))
    assertEquals("شنبه", text(id, R.id.widget_weekday))
    assertEquals(3, rows(id).childCount)

    val missing = Host.call(app, "HomeWidget", "save")
    assertTrue(missing, missing.contains("\"code\":\"INVALID\"") && missing.contains("data is required"))

    Host.call(app, "HomeWidget", "clear")
    assertEquals("برای دیدن برنامه امروز وارد شوید", text(id, R.id.widget_message))
  }

  @Test
  fun drawsTodayAndTheMessagesWithoutIt() {
    val id = placeWidget()
    assertEquals("برای دیدن برنامه امروز وارد شوید", text(id, R.id.widget_message))
    KidsyarWidget.write(context, payload(3, dateKey = "2000-01-01"))
    KidsyarWidget.refresh(context)
    assertEquals("برای برنامه امروز، برنامه را باز کنید", text(id, R.id.widget_message))

    NotificationStore(context).appUrl = "https://app.example/"
    KidsyarWidget.write(context, payload(3))
    KidsyarWidget.refresh(context)
    assertEquals("۲۵", text(id, R.id.widget_date))
    assertEquals("آذر ۱۴۰۵", text(id, R.id.widget_month))
    assertEquals("۲ کار مانده", text(id, R.id.widget_left))
    val past = rows(id).getChildAt(0)
    val current = rows(id).getChildAt(1)
    val done = rows(id).getChildAt(2)
    assertEquals("۸:۳۰", past.findViewById<TextView>(R.id.row_time).text.toString())
    assertEquals(View.VISIBLE, past.findViewById<View>(R.id.row_title_muted).visibility)
    assertEquals("سارا", past.findViewById<TextView>(R.id.row_who).text.toString())
    assertEquals(View.VISIBLE, current.findViewById<View>(R.id.row_tint).visibility)
    assertEquals(View.GONE, past.findViewById<View>(R.id.row_tint).visibility)
    val struck = done.findViewById<TextView>(R.id.row_title_muted).text as Spanned
    assertEquals(1, struck.getSpans(0, struck.length, StrikethroughSpan::class.java).size)
    assertEquals(R.drawable.ic_widget_checked, shadowOf(done.findViewById<ImageView>(R.id.row_check).drawable).createdFromResId)
    assertEquals(R.drawable.ic_widget_check, shadowOf(current.findViewById<ImageView>(R.id.row_check).drawable).createdFromResId)

    view(id).findViewById<View>(R.id.widget_root).performClick()
    val opened = shadowOf(context).nextStartedActivity
    assertEquals(MainActivity::class.java.name, opened.component?.className)
    assertEquals("https://app.example/home", opened.dataString)
  }

  @Test
  fun pagesTurnClampAndLapseWithTheWidget() {
    val id = placeWidget()
    KidsyarWidget.write(context, payload(5))
    KidsyarWidget.refresh(context)
    // 180 dp high: 2 rows a page, 3 pages, opening on the current row's page.
    assertEquals("۱ از ۳", text(id, R.id.widget_page))
    assertEquals(2, rows(id).childCount)
    repeat(3) {
      view(id).findViewById<View>(R.id.widget_next).performClick()
      shadowOf(android.os.Looper.getMainLooper()).idle()
    }
    assertEquals("۳ از ۳", text(id, R.id.widget_page))
    assertEquals(1, rows(id).childCount)
    assertTrue(context.getSharedPreferences("home_widget", 0).contains("page.$id"))

    // A resize to a taller widget redraws everything on one page.
    val taller = Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 400) }
    AppWidgetManager.getInstance(context).updateAppWidgetOptions(id, taller)
    context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
      .setComponent(ComponentName(context, KidsyarWidget::class.java))
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, taller))
    shadowOf(android.os.Looper.getMainLooper()).idle()
    assertEquals(5, rows(id).childCount)

    context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
      .setComponent(ComponentName(context, KidsyarWidget::class.java))
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
    shadowOf(android.os.Looper.getMainLooper()).idle()
    assertTrue(!context.getSharedPreferences("home_widget", 0).contains("page.$id"))
  }

  private fun tick(id: Int, row: Int) {
    rows(id).getChildAt(row).findViewById<View>(R.id.row_check).performClick()
    shadowOf(android.os.Looper.getMainLooper()).idle()
  }

  private fun left() = JSONObject(context.getSharedPreferences("home_widget", 0).getString("data", null)!!)
    .getJSONArray("days").getJSONObject(0).getInt("left")

  @Test
  fun tickFlipsAtOnceAndPostsTheTarget() {
    val id = placeWidget()
    KidsyarWidget.write(context, payload(3, api = "${api.url}/api/v1"))
    KidsyarWidget.refresh(context)
    tick(id, 1)
    Host.waitFor { api.requests.size == 1 }
    assertEquals(
      "POST /api/v1/completions/device/toggle t1 {\"eventId\":\"e1\",\"childId\":\"c1\",\"dateKey\":\"$today\"}",
      api.requests[0],
    )
    assertEquals(1, left())
    assertEquals("۱ کار مانده", text(id, R.id.widget_left))
  }

  @Test
  fun failedTickPutsThePayloadBack() {
    api.status = 500
    val id = placeWidget()
    val before = payload(3, api = "${api.url}/api/v1")
    KidsyarWidget.write(context, before)
    KidsyarWidget.refresh(context)
    tick(id, 2)
    Host.waitFor { api.requests.size == 1 }
    Host.waitFor { context.getSharedPreferences("home_widget", 0).getString("data", null) == before }
  }
}
