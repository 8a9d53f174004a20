package ir.alrorel.app

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class StartTest {

  @Test
  fun startLoadsEveryPluginAndAnswersThePage() {
    val app = Host.start()
    for (name in listOf("StoreActions", "FamilyNotifications", "FocusActivity", "FileExport", "SmsCode", "HomeWidget")) {
      assertNotNull(name, app.bridge.getPlugin(name))
      println("loaded plugin $name")
    }
    val js = Host.call(app, "HomeWidget", "clear")
    println("page call HomeWidget.clear -> $js")
    assertTrue(js, js.startsWith("window.Capacitor.fromNative(") && js.contains("\"success\":true"))
  }
}
