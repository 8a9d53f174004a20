package ir.alrorel.app

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Telephony
import android.util.Base64
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class PluginsTest {

  @Test
  fun shareWritesTheFileAndOpensTheShareSheetOnIt() {
    val app = Host.start()
    val missing = Host.call(app, "FileExport", "share", """{"name":"report.csv"}""")
    assertTrue(missing, missing.contains("\"code\":\"INVALID\""))

    val data = Base64.encodeToString("روز,کار\n1,2".toByteArray(), Base64.NO_WRAP)
    val js = Host.call(app, "FileExport", "share", """{"name":"report.csv","data":"$data","mimeType":"text/csv"}""")
    assertTrue(js, js.contains("\"success\":true"))
    assertEquals("روز,کار\n1,2", File(app.cacheDir, "report.csv").readText())

    val chooser = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals("text/csv", send.type)
    val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    assertEquals("content://ir.alrorel.app.fileprovider/cache/report.csv", uri.toString())
  }

  /** An SMS-DELIVER PDU carrying [text] in UCS-2. */
  private fun pdu(text: String): ByteArray {
    val body = text.toByteArray(Charsets.UTF_16BE)
    val head = intArrayOf(0x00, 0x04, 0x04, 0x81, 0x21, 0x43, 0x00, 0x08, 0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00, body.size)
    return head.map { it.toByte() }.toByteArray() + body
  }

  @Test
  fun smsCodeResolvesWithTheFirstCodeOfTheNextMessage() {
    val app = Host.start()
    shadowOf(app.application).grantPermissions(Manifest.permission.RECEIVE_SMS)
    val id = Host.post(app, "SmsCode", "start")
    Host.idle()
    app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
      .putExtra("pdus", arrayOf<Any>(pdu("کد ورود 123456789 نیست؛ کد شما: 4821 است")))
      .putExtra("format", "3gpp"))
    val js = Host.reply(app, id)
    assertTrue(js, js.contains("\"code\":\"4821\""))
  }

  @Test
  fun storeOpensThisAppsPageOrRejectsWithoutAStore() {
    val app = Host.start()
    shadowOf(app.application).checkActivities(true)
    val none = Host.call(app, "StoreActions", "open")
    assertTrue(none, none.contains("\"success\":false"))

    val page = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ir.alrorel.app"))
    shadowOf(app.packageManager).addResolveInfoForIntent(page, ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = "store.app"; name = "store.app.Details" }
    })
    val js = Host.call(app, "StoreActions", "open")
    assertTrue(js, js.contains("\"success\":true"))
    assertEquals(page.data, shadowOf(app).nextStartedActivity.data)
  }
}
