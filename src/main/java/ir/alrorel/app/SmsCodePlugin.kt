package ir.alrorel.app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Telephony
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

/** Waits for the next incoming SMS and resolves the first run of 4 to 8 digits in it. */
@CapacitorPlugin(
  name = "SmsCode",
  permissions = [Permission(alias = "sms", strings = [Manifest.permission.RECEIVE_SMS])],
)
class SmsCodePlugin : Plugin() {

  private var receiver: BroadcastReceiver? = null

  @PluginMethod
  fun start(call: PluginCall) {
    if (getPermissionState("sms") != PermissionState.GRANTED) {
      requestPermissionForAlias("sms", call, "smsPermission")
      return
    }
    listen(call)
  }

  @PermissionCallback
  private fun smsPermission(call: PluginCall) {
    if (getPermissionState("sms") == PermissionState.GRANTED) listen(call)
    else call.reject("SMS permission is required", "DENIED")
  }

  @PluginMethod
  fun stop(call: PluginCall) {
    unregister()
    call.resolve()
  }

  private fun listen(call: PluginCall) {
    unregister()
    val listener = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        val text = Telephony.Sms.Intents.getMessagesFromIntent(intent).joinToString("") { it.messageBody.orEmpty() }
        val code = CODE.find(text)?.value ?: return
        unregister()
        call.resolve(JSObject().put("code", code))
      }
    }
    receiver = listener
    ContextCompat.registerReceiver(
      context,
      listener,
      IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION),
      ContextCompat.RECEIVER_EXPORTED,
    )
  }

  private fun unregister() {
    receiver?.let { context.unregisterReceiver(it) }
    receiver = null
  }

  private companion object {
    val CODE = Regex("(?<!\\d)\\d{4,8}(?!\\d)")
  }
}
