package ir.alrorel.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/** Opens this app's page in the store app. */
@CapacitorPlugin(name = "StoreActions")
class StoreActionsPlugin : Plugin() {

  @PluginMethod
  fun open(call: PluginCall) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
    try {
      activity.startActivity(intent)
      call.resolve()
    } catch (e: ActivityNotFoundException) {
      call.reject("no store app can open the page", "UNAVAILABLE")
    }
  }
}
