/*
 * Lets the web page feed the home-screen widget. save rejects a call with no "data" string under
 * code INVALID. Both methods write before refreshing, so the redraw reads the new value, and only
 * then resolve the call.
 */
package ir.alrorel.app

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Passes data to the home-screen widget.
 *
 * `save` stores the raw JSON string from the page and redraws the widget;
 * `clear` removes it and redraws.
 */
@CapacitorPlugin(name = "HomeWidget")
class HomeWidgetPlugin : Plugin() {

  @PluginMethod
  fun save(call: PluginCall) {
    val data = call.getString("data")
    if (data == null) {
      call.reject("data is required", "INVALID")
      return
    }
    KidsyarWidget.write(context, data)
    KidsyarWidget.refresh(context)
    call.resolve()
  }

  @PluginMethod
  fun clear(call: PluginCall) {
    KidsyarWidget.write(context, null)
    KidsyarWidget.refresh(context)
    call.resolve()
  }
}
