package ir.alrorel.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.RemoteViews
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Home screen widget showing today's schedule from a JSON payload stored in
 * SharedPreferences.
 *
 * Ticking a task row updates the stored payload at once and then posts the
 * change to the server. If a post fails, the row and the targets not yet sent
 * are turned back, so the checkbox matches what the server has.
 */
class KidsyarWidget : AppWidgetProvider() {

  companion object {
    private const val PREFS = "home_widget"
    private const val KEY_DATA = "data"
    private const val ACTION_PAGE = "ir.alrorel.app.widget.PAGE"
    private const val ACTION_TOGGLE = "ir.alrorel.app.widget.TOGGLE"
    private const val EXTRA_PAGE = "page"

    private const val EXTRA_DAY = "day"
    private const val EXTRA_EVENT = "eventId"
    private const val EXTRA_START = "start"

    /** Layout heights in dp, matched against the widget height the launcher reports. */
    private const val PADDING = 18
    private const val HEADER = 56
    private const val PAGER = 28

    private const val ROW = 34

    private fun prefs(context: Context) =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun pageKey(appWidgetId: Int) = "page.$appWidgetId"

    /** Stores the widget payload, or clears it when [data] is null. */
    fun write(context: Context, data: String?) {
      prefs(context).edit().apply {
        if (data == null) remove(KEY_DATA) else putString(KEY_DATA, data)
      }.apply()
    }

    private fun read(context: Context): JSONObject? = try {
      // Missing or unparsable JSON counts as no payload, which shows the sign-in message.
      prefs(context).getString(KEY_DATA, null)?.let { JSONObject(it) }
    } catch (e: Exception) {
      null
    }

    fun refresh(context: Context) {
      val manager = AppWidgetManager.getInstance(context)
      val ids = manager.getAppWidgetIds(ComponentName(context, KidsyarWidget::class.java))
      for (id in ids) draw(context, manager, id)
    }

    private fun today(): String =
      SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        // The day is always worked out in Tehran time, whatever the device's zone, so the dateKey
        // changes at Tehran midnight.
        timeZone = TimeZone.getTimeZone("Asia/Tehran")
      }.format(Date())

    // region drawing

    private fun draw(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
      val payload = read(context)
      val days = payload?.optJSONArray("days")
      // The day shown is the one whose dateKey equals today; with none, the "open the app" message
      // is shown.
      val day = if (payload == null || days == null) null
        else (0 until days.length())
          .map { days.getJSONObject(it) }
          .firstOrNull { it.optString("dateKey") == today() }

      val views = if (payload == null || day == null) {
        RemoteViews(context.packageName, R.layout.widget_message).apply {
          setTextViewText(
            R.id.widget_message,
            if (payload == null) "برای دیدن برنامه امروز وارد شوید"
            else "برای برنامه امروز، برنامه را باز کنید",
          )
        }
      } else {
        // Ticking is offered only when the payload has an "api" object; toggle() does nothing
        // without one.
        dayViews(context, manager, appWidgetId, day, payload.optJSONObject("api") != null)
      }

      views.setOnClickPendingIntent(R.id.widget_root, openApp(context, payload?.optString("home")))

      manager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Lays out one day. Rows that don't fit the widget height are split into
     * pages turned with the pager buttons.
     */
    private fun dayViews(
      context: Context,
      manager: AppWidgetManager,
      appWidgetId: Int,
      day: JSONObject,
      canTick: Boolean,
    ): RemoteViews {
      val views = RemoteViews(context.packageName, R.layout.widget_today)

      val dateKey = day.optString("dateKey")

      // Weekday, date and month fall back to the "day" caption split on spaces.
      val parts = day.optString("day").split(" ")
      // With a "day" caption of "A B C D", the weekday is A, the date B and the month "C D".
      views.setTextViewText(R.id.widget_weekday, day.optString("weekday", parts.getOrElse(0) { "" }))
      views.setTextViewText(R.id.widget_date, persian(day.optString("date", parts.getOrElse(1) { "" })))
      views.setTextViewText(R.id.widget_month, persian(day.optString("month", parts.drop(2).joinToString(" "))))

      val total = day.optInt("tasks")
      val left = day.optInt("left")
      // The remaining-count label is hidden when the day has no tasks.
      views.setViewVisibility(R.id.widget_left, if (total > 0) View.VISIBLE else View.GONE)
      views.setTextViewText(
        R.id.widget_left,
        if (left == 0) "همه انجام شد" else "${persian("$left")} کار مانده",
      )

      val items = day.optJSONArray("items") ?: JSONArray()
      val list = (0 until items.length()).map { items.getJSONObject(it) }

      // The first timed item that hasn't ended is highlighted, and its page is shown by default.
      val now = System.currentTimeMillis()
      // null when every item is all-day or has already ended, so then no row is highlighted.
      val focusIndex = list.indexOfFirst { !isAllDay(it) && !isOver(it, now) }.takeIf { it >= 0 }
      val options = manager.getAppWidgetOptions(appWidgetId)
      // 180 is used when the launcher reports no max height.
      val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180)
      val usable = maxHeight - PADDING - HEADER
      val rowsWithoutPager = maxOf(1, usable / ROW)
      // When the rows overflow one page, the pager's height is taken out before rows are counted.
      // For example, a max height of 180 gives usable 106 and rowsWithoutPager 3; with 5 items,
      // rowsPerPage is (106 - 28) / 34 = 2, so there are 3 pages.
      val rowsPerPage = if (list.size > rowsWithoutPager) maxOf(1, (usable - PAGER) / ROW) else rowsWithoutPager
      // Ceiling division, with at least one page even when the list is empty.
      val pages = maxOf(1, (list.size + rowsPerPage - 1) / rowsPerPage)

      // A page picked by the user is kept for the same day only, and clamped to the pages that exist.
      val saved = prefs(context).getString(pageKey(appWidgetId), null)
        ?.split("|")?.takeIf { it.size == 2 && it[0] == dateKey }?.get(1)?.toIntOrNull()
      // With no saved page, the page holding the focused row is shown. With 2 rows per page,
      // focusIndex 3 gives page 1, and no focus gives page 0.
      val page = (saved ?: ((focusIndex ?: 0) / rowsPerPage)).coerceIn(0, pages - 1)

      views.removeAllViews(R.id.widget_rows)

      if (list.isEmpty()) {
        views.setViewVisibility(R.id.widget_rows, View.GONE)
        views.setViewVisibility(R.id.widget_empty, View.VISIBLE)
        views.setTextViewText(R.id.widget_empty,"امروز برنامه\u200cای نیست، روز آزاد")
      } else {
        // withIndex comes before drop, so index is the item's position in the whole list and can
        // be compared with focusIndex.
        for ((index, item) in list.withIndex().drop(page * rowsPerPage).take(rowsPerPage)) {
          views.addView(
            R.id.widget_rows,
            row(context, item, isOver(item, now), index == focusIndex, if (canTick) dateKey else null),
          )
        }
      }

      views.setViewVisibility(R.id.widget_pager, if (pages > 1) View.VISIBLE else View.GONE)
      if (pages > 1) {
        views.setTextViewText(R.id.widget_page, persian("${page + 1} از $pages"))
        // Targets are clamped, so the button on the first or last page just redraws the same page.
        views.setOnClickPendingIntent(R.id.widget_prev, turn(context, appWidgetId, dateKey, maxOf(page - 1, 0)))
        views.setOnClickPendingIntent(R.id.widget_next, turn(context, appWidgetId, dateKey, minOf(page + 1, pages - 1)))
        // The button at the end of the range is dimmed to alpha 90 of 255.
        views.setInt(R.id.widget_prev, "setImageAlpha", if (page > 0) 255 else 90)
        views.setInt(R.id.widget_next, "setImageAlpha", if (page < pages - 1) 255 else 90)
      }

      return views
    }

    /** One row: time, then a coloured bar and the text. */
    private fun row(
      context: Context,
      item: JSONObject,
      over: Boolean,
      current: Boolean,
      tickDay: String?,
    ): RemoteViews {
      val views = RemoteViews(context.packageName, R.layout.widget_row)

      val colour = parseColor(item.optString("color"), context.getColor(R.color.widget_brand))
      val done = item.optBoolean("done")

      views.setTextViewText(R.id.row_time, persian(shortTime(item)))
      views.setInt(R.id.row_bar, "setColorFilter", colour)

      // Done or past rows use the muted title view; done ones are also struck through.
      val title = item.optString("title")
      val dim = done || over
      views.setViewVisibility(R.id.row_title, if (dim) View.GONE else View.VISIBLE)
      views.setViewVisibility(R.id.row_title_muted, if (dim) View.VISIBLE else View.GONE)
      val titleId = if (dim) R.id.row_title_muted else R.id.row_title

      views.setTextViewText(
        titleId,
        if (done) SpannableString(title).apply { setSpan(StrikethroughSpan(), 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) } else title,
      )

      val who = item.optString("who")
      views.setViewVisibility(R.id.row_who, if (who.isEmpty()) View.GONE else View.VISIBLE)
      views.setTextViewText(R.id.row_who, who)

      // The highlighted row shows its time in the row colour over a faint tint.
      if (current) views.setTextColor(R.id.row_time, colour)
      views.setViewVisibility(R.id.row_tint, if (current) View.VISIBLE else View.GONE)
      views.setInt(R.id.row_tint, "setColorFilter", colour)
      // An alpha of 32 out of 255 is about 12%.
      views.setInt(R.id.row_tint, "setImageAlpha", 32)

      if (item.optBoolean("task")) {
        views.setViewVisibility(R.id.row_check, View.VISIBLE)
        views.setImageViewResource(
          R.id.row_check,
          if (done) R.drawable.ic_widget_checked else R.drawable.ic_widget_check,
        )

        // The checkbox is only clickable when ticking is enabled and the row has
        // a target event and a start time.
        val target = item.optJSONArray("targets")?.optJSONObject(0)?.optString("eventId")
        if (tickDay != null && !target.isNullOrEmpty() && item.has("start")) {
          views.setOnClickPendingIntent(
            R.id.row_check,
            tick(context, tickDay, target, item.optDouble("start")),
          )
        }
      }
      return views
    }

    // endregion

    // region derived values

    private fun isAllDay(item: JSONObject): Boolean =
      if (item.has("allDay")) item.optBoolean("allDay") else item.optString("time").isEmpty()

    /** Time-based, not based on the done flag. */
    private fun isOver(item: JSONObject, now: Long): Boolean =
      !isAllDay(item) && item.has("end") && item.optDouble("end") <= now

    private fun shortTime(item: JSONObject): String {
      if (isAllDay(item)) return "همه روز"
      // Trims a single leading zero.
      val time = item.optString("time")
      // Only the first zero goes, so "09:30" becomes "9:30" and "00:15" becomes "0:15".
      return if (time.startsWith("0")) time.drop(1) else time
    }

    /**
     * Adds 1728 to each ASCII digit, moving '0'..'9' (48..57) to the Extended Arabic-Indic digits
     * U+06F0..U+06F9. Other characters pass through unchanged.
     */
    private fun persian(text: String): String =
      text.map { if (it in '0'..'9') it + 1728 else it }.joinToString("")

    private fun parseColor(hex: String, fallback: Int): Int = try {
      Color.parseColor(hex)
    } catch (e: Exception) {
      fallback
    }

    // endregion

    // region interaction

    private fun openApp(context: Context, home: String?): PendingIntent {
      val intent = Intent(context, MainActivity::class.java).apply {
        action = Intent.ACTION_VIEW
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val base = NotificationStore(context).appUrl
        if (!home.isNullOrBlank() && base.isNotBlank()) data = Uri.parse(base.trimEnd('/') + home)
      }
      return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** The target page travels in the intent; each page gets its own request code. */
    private fun turn(context: Context, appWidgetId: Int, day: String, page: Int): PendingIntent {
      val intent = Intent(context, KidsyarWidget::class.java).apply {
        action = ACTION_PAGE
        putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        putExtra(EXTRA_DAY, day)
        putExtra(EXTRA_PAGE, page)
      }
      return PendingIntent.getBroadcast(
        context,
        appWidgetId * 1000 + page,
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    }

    private fun tick(context: Context, day: String, eventId: String, start: Double): PendingIntent {
      val intent = Intent(context, KidsyarWidget::class.java).apply {
        action = ACTION_TOGGLE
        // Gives each row a distinct PendingIntent so extras can never be merged.
        data = Uri.parse("kidsyar-widget://toggle/$day/$eventId/${start.toLong()}")
        putExtra(EXTRA_DAY, day)
        putExtra(EXTRA_EVENT, eventId)
        putExtra(EXTRA_START, start)
      }
      return PendingIntent.getBroadcast(
        context,
        0,
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    }

    // endregion

    // region the http write

    /**
     * Flips a task row, saves and redraws at once, then sends each changed
     * target to the server. If a send fails, the row and the targets not sent
     * are turned back. Ticks run one at a time, so none saves over another.
     */
    @Synchronized
    private fun toggle(context: Context, dayKey: String, eventId: String, start: Double) {
      val payload = read(context) ?: return
      val api = payload.optJSONObject("api") ?: return

      val days = payload.optJSONArray("days") ?: return
      val day = (0 until days.length()).map { days.getJSONObject(it) }.firstOrNull { it.optString("dateKey") == dayKey } ?: return
      val items = day.optJSONArray("items") ?: return
      val row = (0 until items.length()).map { items.getJSONObject(it) }.firstOrNull {
        // Matches the row the same way row() built the checkbox: the exact start Double from the
        // intent and the first target's eventId.
        it.optDouble("start") == start && it.optJSONArray("targets")?.optJSONObject(0)?.optString("eventId") == eventId
      } ?: return
      val targets = row.optJSONArray("targets") ?: return
      if (targets.length() == 0) return

      // The new state for the row and all of its targets.
      val nowDone = !row.optBoolean("done")

      // The targets whose state actually changes; only these are sent.
      val changing = (0 until targets.length()).map { targets.getJSONObject(it) }
        .filter { it.optBoolean("done") != nowDone }
      row.put("done", nowDone)
      for (i in 0 until targets.length()) targets.getJSONObject(i).put("done", nowDone)
      // "left" counts rows, so it moves by one however many targets the row has.
      day.put("left", day.optInt("left") + (if (nowDone) -1 else 1))

      // Saved and redrawn before any network call, so the checkbox flips at once.
      write(context, payload.toString())
      refresh(context)

      // Stops at the first failed send. The targets already sent keep their new state, as on the
      // server; the rest, the row and the count go back.
      val unsent = changing.dropWhile { send(it, api) }
      if (unsent.isNotEmpty()) {
        for (t in unsent) t.put("done", !nowDone)
        row.put("done", !nowDone)
        day.put("left", day.optInt("left") + (if (nowDone) 1 else -1))
        write(context, payload.toString())
        refresh(context)
      }
    }

    /**
     * Any exception, including a bad URL or a timeout (15 s for connect and for read), counts as a
     * failed send.
     */
    private fun send(target: JSONObject, api: JSONObject): Boolean = try {
      val connection = (URL(api.optString("url") + "/completions/device/toggle")
        .openConnection() as HttpURLConnection).apply {
          requestMethod = "POST"
          connectTimeout = 15000
          readTimeout = 15000
          doOutput = true
          setRequestProperty("Content-Type", "application/json")
          setRequestProperty("X-Device-Token", api.optString("token"))
          val client = api.optString("client")
          if (client.isNotEmpty()) setRequestProperty("X-App-Client", client)
        }
      try {
        connection.outputStream.use {
          it.write(
            JSONObject()
              .put("eventId", target.optString("eventId"))
              .put("childId", target.optString("childId"))
              .put("dateKey", target.optString("dateKey"))
              .toString()
              .toByteArray(Charsets.UTF_8),
          )
        }
        // Reading responseCode sends the request; only a 2xx status counts as success.
        connection.responseCode in 200..299
      } finally {
        // Also on a timeout or a failed write.
        connection.disconnect()
      }
    } catch (e: Exception) {
      false
    }

    // endregion
  }

  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
    for (id in ids) draw(context, manager, id)
  }

  override fun onAppWidgetOptionsChanged(
    context: Context,
    manager: AppWidgetManager,
    appWidgetId: Int,
    newOptions: Bundle,
  ) {
    // Redrawn on resize so the rows fit the new height.
    draw(context, manager, appWidgetId)
  }

  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    prefs(context).edit().apply {
      // Drops the saved page of each removed widget.
      for (id in appWidgetIds) remove(pageKey(id))
    }.apply()
  }

  override fun onReceive(context: Context, intent: Intent) {
    when (intent.action) {
      ACTION_PAGE -> {
        // Without the extra, the id is 0.
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        val day = intent.getStringExtra(EXTRA_DAY) ?: return
        // Saved with its day, so the choice lapses when the day changes.
        prefs(context).edit()
          .putString(pageKey(id), "$day|${intent.getIntExtra(EXTRA_PAGE, 0)}")
          .apply()
        draw(context, AppWidgetManager.getInstance(context), id)
      }
      ACTION_TOGGLE -> {
        val day = intent.getStringExtra(EXTRA_DAY) ?: return
        val eventId = intent.getStringExtra(EXTRA_EVENT) ?: return
        // Without the extra, start is 0.0, and toggle() finds no row unless one starts at 0.
        val start = intent.getDoubleExtra(EXTRA_START, 0.0)
        val pending = goAsync()
        // The network call runs off the main thread; goAsync keeps the receiver alive until it ends.
        thread {
          try {
            toggle(context, day, eventId, start)
          } finally {
            // Runs even if toggle() throws, so the broadcast is always finished.
            pending.finish()
          }
        }
      }
      else -> super.onReceive(context, intent)
    }
  }
}
