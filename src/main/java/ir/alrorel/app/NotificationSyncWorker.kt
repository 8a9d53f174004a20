/*
 * Polls the server for this device's notification feed in the background, posts the items not yet
 * posted, and swaps the scheduled reminders for the server's upcoming list. NotificationStore is
 * the shared state: it holds the enabled flag, the device token, the API base, the "since" cursor
 * and the ids already posted. doWork fetches with the cursor, handles each item, then moves the
 * cursor forward only after a successful pass. The companion queues a periodic run and a one-off
 * run under separate unique names; stop() undoes both the schedule and the stored settings.
 */
package ir.alrorel.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Fetches the device notification feed from the server using the device token. */
class NotificationSyncWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    /**
     * Result.retry() makes WorkManager run this again with backoff, while success() ends the run;
     * a disabled store ends it before any network call.
     */
    override fun doWork(): Result {
        val store = NotificationStore(applicationContext)
        if (!store.enabled) return Result.success()

        // Any exception from fetchFeed is retried, including a JSONException from a malformed 2xx
        // body.
        val feed = try {
            fetchFeed(store)
        } catch (e: Exception) {
            return Result.retry()
        }

        // Returning success instead of retry keeps WorkManager from repeating a request with a
        // token the server refused.
        if (feed.status == 401 || feed.status == 403) {
            // The server rejected the device token.
            stop(applicationContext)
            return Result.success()
        }
        // Other statuses, such as 500, are retried, as is a 2xx response with an empty body, which
        // comes back with a null body.
        if (feed.status !in 200..299) return Result.retry()
        val body = feed.body ?: return Result.retry()

        body.optJSONArray("notifications")?.let { list ->
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                val id = item.optString("id")
                // Items without an id are skipped every time, and the posted-id check stops a
                // repeated feed window from showing an item twice.
                if (id.isEmpty() || store.wasPosted(id)) continue
                if (item.optBoolean("reminder", false)) {
                    // Reminders are not shown here, only marked as posted.
                    store.markPosted(id)
                } else {
                    Notifier.show(
                        applicationContext,
                        id,
                        item.optString("title", applicationContext.getString(R.string.app_name)),
                        item.optString("body", ""),
                        item.optString("url", null),
                        Notifier.CHANNEL_NEWS,
                        item,
                    )
                    // show() returns quietly when notifications are disabled, yet the id is still
                    // marked here, so that item is never offered again.
                    store.markPosted(id)
                }
            }
        }

        // Replace the scheduled reminders with the upcoming list.
        body.optJSONArray("upcoming")?.let { upcoming ->
            ReminderScheduler.replace(applicationContext, List(upcoming.length()) { upcoming.getJSONObject(it) })
        }

        // When the server sends no "now", the cursor stays put and the next fetch covers the same
        // window again, with the posted ids preventing duplicates.
        body.optString("now").takeIf { it.isNotEmpty() }?.let { store.since = it }
        return Result.success()
    }

    private fun fetchFeed(store: NotificationStore): Feed {
        // Encoding keeps characters such as "+" or ":" in the cursor from breaking the query
        // string; "+" becomes "%2B".
        val since = URLEncoder.encode(store.since, "UTF-8")
        // Trimming a trailing "/" from the base avoids a doubled slash before "api".
        val url = URL("${store.apiUrl.trimEnd('/')}/api/v1/notifications/device/feed?since=$since")
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 15000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Device-Token", store.deviceToken)
            }
            val status = connection.responseCode
            // errorStream can be null for error statuses; orEmpty() then gives an empty text.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            Feed(status, if (status in 200..299 && text.isNotEmpty()) JSONObject(text) else null)
        } finally {
            // Runs on success and on exceptions alike, so the connection is released either way.
            connection.disconnect()
        }
    }

    private class Feed(val status: Int, val body: JSONObject?)

    companion object {
        /**
         * The periodic and one-off requests use distinct names, so REPLACE on one never touches
         * the other.
         */
        private const val PERIODIC_WORK = "family-notifications-sync"
        private const val NOW_WORK = "family-notifications-sync-now"

        private val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /** Schedules the sync every 15 minutes, if notifications are enabled. */
        fun schedulePeriodic(context: Context) {
            if (!NotificationStore(context).enabled) return
            // 15 minutes is the shortest periodic interval WorkManager allows.
            val request = PeriodicWorkRequestBuilder<NotificationSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            // KEEP leaves an existing schedule and its timing as they are, so calling this
            // repeatedly does not push back the next run.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        /** Runs a single sync once connected, replacing any pending one. */
        fun syncNow(context: Context) {
            // This checks no enabled flag; doWork does that check when it runs.
            val request = OneTimeWorkRequestBuilder<NotificationSyncWorker>()
                .setConstraints(constraints)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(NOW_WORK, ExistingWorkPolicy.REPLACE, request)
        }

        /** Cancels the periodic sync, clears the scheduled reminders and the stored settings. */
        fun stop(context: Context) {
            // Only the periodic work is cancelled here; a queued one-off run is left in place.
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_WORK)
            // An empty list makes ReminderScheduler.replace drop every scheduled reminder.
            ReminderScheduler.replace(context, emptyList())
            NotificationStore(context).clear()
        }
    }
}
