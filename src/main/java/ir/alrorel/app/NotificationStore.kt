/*
 * Keeps pairing settings, a list of ids already posted, and the page's reminder descriptors in one
 * private SharedPreferences file. Every setter uses apply(), so a read straight after a write sees
 * the new value while the disk write happens later. Lists are stored as JSON array strings and
 * parsed again on every read.
 */
package ir.alrorel.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * SharedPreferences-backed persistence for the native notification runtime.
 */
class NotificationStore(context: Context) {

  private val prefs = context.getSharedPreferences("family_notifications", Context.MODE_PRIVATE)

  /** Base URL for API calls. Empty until set. */
  var apiUrl: String
    get() = prefs.getString(KEY_API_URL, "") ?: ""
    set(value) = prefs.edit().putString(KEY_API_URL, value).apply()

  var appUrl: String
    get() = prefs.getString(KEY_APP_URL, "") ?: ""
    set(value) = prefs.edit().putString(KEY_APP_URL, value).apply()

  var deviceToken: String
    get() = prefs.getString(KEY_DEVICE_TOKEN, "") ?: ""
    set(value) = prefs.edit().putString(KEY_DEVICE_TOKEN, value).apply()

  var since: String
    get() = prefs.getString(KEY_SINCE, "") ?: ""
    set(value) = prefs.edit().putString(KEY_SINCE, value).apply()

  /**
   * Both values must be non-empty. send() in NotificationActionReceiver returns false otherwise.
   */
  val enabled: Boolean get() = deviceToken.isNotEmpty() && apiUrl.isNotEmpty()

  /**
   * Keeps apiUrl and appUrl and drops the token, so enabled becomes false until a new token is
   * set.
   */
  fun clear() {
    prefs.edit()
      .remove(KEY_DEVICE_TOKEN)
      .remove(KEY_SINCE)
      .remove(KEY_POSTED)
      .remove(KEY_REMINDERS)
      .apply()
  }

  // ── Dedupe ────────────────────────────────────────────────────────────────

  /**
   * Ids already turned into a notification, oldest first, bounded to the
   * newest MAX_POSTED entries.
   */
  fun wasPosted(id: String): Boolean = postedIds().contains(id)

  /**
   * Moves the id to the end, so marking it again refreshes its age without growth. With 300 ids
   * stored, a new one makes 301 and the oldest is dropped.
   */
  fun markPosted(id: String) {
    val ids = postedIds()
    ids.remove(id)
    ids.add(id)
    while (ids.size > MAX_POSTED) ids.removeAt(0)
    prefs.edit().putString(KEY_POSTED, JSONArray(ids).toString()).apply()
  }

  private fun postedIds(): MutableList<String> {
    // No stored list means an empty one, so wasPosted is false for every id.
    val raw = prefs.getString(KEY_POSTED, null) ?: return mutableListOf()
    val arr = JSONArray(raw)
    return MutableList(arr.length()) { arr.getString(it) }
  }

  // ── Reminders ─────────────────────────────────────────────────────────────

  /** The reminder descriptors last handed over by the page. */
  var reminders: List<JSONObject>
    get() {
      // Builds new objects on each read, so changes to them are lost unless assigned back through
      // the setter.
      val raw = prefs.getString(KEY_REMINDERS, null) ?: return emptyList()
      val arr = JSONArray(raw)
      return List(arr.length()) { arr.getJSONObject(it) }
    }
    set(value) {
      // Replaces the whole stored array. An empty list stores "[]" rather than removing the key.
      val arr = JSONArray()
      value.forEach { arr.put(it) }
      prefs.edit().putString(KEY_REMINDERS, arr.toString()).apply()
    }

  private companion object {
    const val KEY_API_URL = "apiUrl"
    const val KEY_APP_URL = "appUrl"
    const val KEY_DEVICE_TOKEN = "deviceToken"
    const val KEY_SINCE = "since"
    const val KEY_POSTED = "posted"
    const val KEY_REMINDERS = "reminders"
    const val MAX_POSTED = 300
  }
}
