package ir.alrorel.app

import android.Manifest
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission

/**
 * The page's door to the native notification runtime: pairing the device with the family API,
 * unpairing, and handing over the reminders to schedule. The page asks for the notification
 * permission through the plugin's built-in checkPermissions/requestPermissions.
 */
@CapacitorPlugin(
  name = "FamilyNotifications",
  permissions = [Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS])],
)
class FamilyNotificationsPlugin : Plugin() {

  /** Keeps the periodic sync running on every start while the device is paired. */
  override fun load() {
    NotificationSyncWorker.schedulePeriodic(context)
  }

  @PluginMethod
  fun enable(call: PluginCall) {
    val apiUrl = call.getString("apiUrl")
    val appUrl = call.getString("appUrl")
    val deviceToken = call.getString("deviceToken")
    if (apiUrl == null || appUrl == null || deviceToken == null) {
      call.reject("apiUrl, appUrl and deviceToken are required", "INVALID")
      return
    }
    NotificationStore(context).apply {
      this.apiUrl = apiUrl
      this.appUrl = appUrl
      this.deviceToken = deviceToken
    }
    NotificationSyncWorker.schedulePeriodic(context)
    NotificationSyncWorker.syncNow(context)
    call.resolve()
  }

  @PluginMethod
  fun disable(call: PluginCall) {
    NotificationSyncWorker.stop(context)
    call.resolve()
  }

  @PluginMethod
  fun setReminders(call: PluginCall) {
    val reminders = call.getArray("reminders")
    if (reminders == null) {
      call.reject("reminders is required", "INVALID")
      return
    }
    ReminderScheduler.replace(context, List(reminders.length()) { reminders.getJSONObject(it) })
    call.resolve()
  }
}
