package ir.alrorel.app

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Lets the page show and end a focus session's countdown. An endsAt that is missing or 0 means the
 * session is paused with `remaining` ms left.
 */
@CapacitorPlugin(name = "FocusActivity")
class FocusActivityPlugin : Plugin() {

  @PluginMethod
  fun show(call: PluginCall) {
    val title = call.getString("title")
    if (title == null) {
      call.reject("title is required", "INVALID")
      return
    }
    FocusTimer.show(
      context,
      title,
      call.getString("who", "")!!,
      call.getString("tint"),
      call.data.optLong("endsAt").takeIf { it > 0 },
      call.data.optLong("remaining"),
      call.getString("url"),
    )
    call.resolve()
  }

  @PluginMethod
  fun end(call: PluginCall) {
    FocusTimer.end(context)
    call.resolve()
  }
}
