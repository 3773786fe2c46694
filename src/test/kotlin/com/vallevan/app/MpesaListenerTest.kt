/*
 * Robolectric tests of M-PESA payment detection. A notification listener service is built directly
 * and fed StatusBarNotifications, while calls through the React host's MpesaListener module play
 * the JavaScript side. Captured payments go into MpesaNotificationStore, a queue in shared
 * preferences that getPending reads and markReviewed drains. The store also keeps a list of seen
 * ids so a payment is queued once. Detection starts off, so each capture test calls enable first.
 */
package com.vallevan.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MpesaListenerTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val host = app.reactHost
  /**
   * create() runs the service's onCreate, but nothing binds it, so each test hands notifications
   * straight to onNotificationPosted.
   */
  private val listener = Robolectric.buildService(MpesaNotificationListener::class.java).create().get()
  private val alerts = shadowOf(app.getSystemService(NotificationManager::class.java))

  /**
   * The default package is the M-PESA app; messaging apps face stricter wording checks.
   */
  private fun post(text: String, pkg: String = "com.safaricom.mpesa", time: Long = 1000L) {
    val notification = Notification.Builder(app, "sms").setContentText(text).build()
    listener.onNotificationPosted(
      StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, time),
    )
  }

  private fun pending() = host.call("MpesaListener", "getPending").value as WritableArray

  private fun only(text: String, pkg: String = "com.safaricom.mpesa"): WritableMap? {
    post(text, pkg)
    // Null when nothing was queued; singleOrNull also gives null for several items, so each case
    // must find the queue empty first.
    return pending().singleOrNull() as WritableMap?
  }

  private fun enable() = host.call("MpesaListener", "setDetectionEnabled", true)

  @Test
  fun accessIsEnabledOnlyWhenTheAppIsAnEnabledListener() {
    assertEquals(false, host.call("MpesaListener", "isAccessEnabled").value)
    Settings.Secure.putString(
      app.contentResolver,
      "enabled_notification_listeners",
      "other.app/other.app.Listener:com.vallevan.app/com.vallevan.app.MpesaNotificationListener",
    )
    assertEquals(true, host.call("MpesaListener", "isAccessEnabled").value)
  }

  @Test
  fun openNotificationAccessSettingsStartsTheSettingsAsNewTask() {
    host.call("MpesaListener", "openNotificationAccessSettings")
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started.action)
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun detectionSwitchPersistsAndOffIgnoresNotifications() {
    assertEquals(false, host.call("MpesaListener", "isDetectionEnabled").value)
    // Detection is off by default, so even a well-formed payment is dropped.
    post("QAB1C2D3E4 Confirmed. Ksh500.00 received from JOHN DOE on 1/2/24")
    assertEquals(0, pending().size)
    // setDetectionEnabled resolves the new state and saves it where MpesaNotificationStore.enabled
    // reads it.
    assertEquals(true, enable().value)
    assertEquals(true, host.call("MpesaListener", "isDetectionEnabled").value)
    assertTrue(MpesaNotificationStore.enabled(app))
  }

  @Test
  fun captureQueuesOneItemAndOneReviewAlert() {
    enable()
    val text = "QAB1C2D3E4 Confirmed. Ksh1,250.50 received from JOHN DOE on 1/2/24 at 10:00 AM."
    // The same text posted twice yields one item and one alert; a messaging app is accepted here
    // because both the wording and a code are present.
    repeat(2) { post(text, "com.google.android.apps.messaging") }
    val item = pending().single() as WritableMap
    // Traced: Ksh1,250.50 loses its comma and becomes 1250.5; received from gives INCOME and the
    // party JOHN DOE, cut before on; the ten-character code serves as both id and code; receivedAt
    // is the post time 1000.
    assertEquals(
      "{id=QAB1C2D3E4, code=QAB1C2D3E4, amount=1250.5, party=JOHN DOE, suggestedType=INCOME, " +
        "rawText=$text, receivedAt=1000}",
      item.toString(),
    )
    val alert = alerts.allNotifications.single()
    val open = shadowOf(alert.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, open.component?.className)
    assertEquals("biziq://mpesa-review", open.dataString)
  }

  @Test
  fun getPendingListsItemsOldestFirst() {
    enable()
    post("QAB1C2D3E4 Confirmed. Ksh100 sent to ALPHA STORES on 1/2/24")
    post("QZZ9Y8X7W6 Confirmed. Ksh200 received from BETA on 2/2/24")
    assertEquals(listOf("QAB1C2D3E4", "QZZ9Y8X7W6"), pending().map { (it as WritableMap)["id"] })
  }

  @Test
  fun markReviewedRemovesTheItemForGood() {
    enable()
    val text = "QAB1C2D3E4 Confirmed. Ksh100 sent to ALPHA STORES on 1/2/24"
    post(text)
    // markReviewed resolves true, but the code stays seen, so reposting the same text queues
    // nothing.
    assertEquals(true, host.call("MpesaListener", "markReviewed", "QAB1C2D3E4").value)
    post(text)
    assertEquals(0, pending().size)
  }

  @Test
  fun acceptsTheMpesaAppAndMessagingAppsWithWordingAndCode() {
    enable()
    // This text has no transaction code, so only the M-PESA app's own notifications may carry it.
    val noCode = "M-PESA Confirmed. Ksh100 sent to ALPHA on 1/2/24"
    assertTrue(only(noCode) != null)
    MpesaNotificationStore.remove(app, (pending().single() as WritableMap)["id"] as String)
    val sms = "com.android.mms"
    // A messaging app's text needs both the Confirmed wording and a code. Each case here lacks one
    // of them, comes from an app outside the list, or has no amount.
    assertNull(only(noCode, sms))
    assertNull(only("QAB1C2D3E4 Ksh100 sent to ALPHA", sms))
    assertNull(only("QAB1C2D3E4 Confirmed. Ksh100 sent to ALPHA", "com.example.chat"))
    assertNull(only("QAB1C2D3E4 Confirmed. sent to ALPHA"))
    assertTrue(only("QAB1C2D3E4 Confirmed. Ksh100 sent to ALPHA", sms) != null)
  }

  @Test
  fun amountTypeAndPartyRules() {
    enable()
    // Each case gets its own post time, so items without a code get distinct ids and none is
    // dropped as a duplicate.
    fun item(text: String, time: Long): WritableMap {
      post(text, time = time)
      return pending().last() as WritableMap
    }
    // Traced: the Reversed text keeps 300.0 but becomes REVIEW with no party. For JANE WAMBUI,
    // received from wins over the later paid to, and the name stops before on. ALPHA STORES stops
    // before for. Airtime is EXPENSE with no party. Transferred to gives REVIEW with no party.
    val cases = listOf(
      "KES 300 received from JOHN. Reversed" to listOf(300.0, "REVIEW", null),
      "Ksh.2,000 received from JANE WAMBUI on 3/3/24 paid to X" to listOf(2000.0, "INCOME", "JANE WAMBUI"),
      "Ksh45.5 paid to ALPHA STORES for account 12 on 3/3/24" to listOf(45.5, "EXPENSE", "ALPHA STORES"),
      "Ksh10 airtime bought" to listOf(10.0, "EXPENSE", null),
      "Ksh10 transferred to BOB" to listOf(10.0, "REVIEW", null),
    )
    cases.forEachIndexed { index, (text, expected) ->
      val got = item(text, index.toLong())
      // The text is the assertion message, so a failure names its case; amount is read through
      // Number to compare as a Double.
      assertEquals(text, expected, listOf((got["amount"] as Number).toDouble(), got["suggestedType"], got["party"]))
    }
  }

  @Test
  fun anItemWithoutCodeIsKeyedByPostTimeAndText() {
    enable()
    val text = "Confirmed. Ksh100 sent to ALPHA on 1/2/24"
    // Same text and time twice gives one item, and a new time gives a second: the id comes from
    // post time and text, as 24 lowercase hex digits.
    post(text, time = 1)
    post(text, time = 1)
    post(text, time = 2)
    val ids = pending().map { (it as WritableMap)["id"] as String }
    assertEquals(2, ids.toSet().size)
    assertTrue(ids.all { it.matches(Regex("[0-9a-f]{24}")) })
  }

  @Test
  fun storeDedupesAndKeepsTheNewest100PendingAnd500SeenIds() {
    // Store calls bypass the listener, so detection need not be on and only the id field matters.
    fun item(id: String) = JSONObject().put("id", id)
    assertTrue(MpesaNotificationStore.add(app, item("a")))
    assertFalse(MpesaNotificationStore.add(app, item("a")))
    MpesaNotificationStore.remove(app, "a")
    // Removing drops the queued item but not its seen id, so it cannot be added again.
    assertFalse(MpesaNotificationStore.add(app, item("a")))
    // Traced: the seen ids are a and id1 to id500, 501 in all, trimmed to the newest 500, which
    // drops a. The queue, emptied of a, keeps the newest 100 of the 500 added: id401 to id500.
    for (i in 1..500) MpesaNotificationStore.add(app, item("id$i"))
    val list = MpesaNotificationStore.all(app)
    assertEquals(100, list.length())
    assertEquals("id401", list.getJSONObject(0).getString("id"))
    // Reads the raw preference to check the seen list's length and its oldest-first order.
    val seen = JSONArray(app.getSharedPreferences("biziq_mpesa_listener", Context.MODE_PRIVATE)
      .getString("seen_transaction_ids_ordered", null)!!)
    assertEquals(500, seen.length())
    assertEquals("id500", seen.getString(499))
  }
}
