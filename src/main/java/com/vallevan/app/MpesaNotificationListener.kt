/*
 * Reads each posted notification while the store's enabled flag is on and joins its title, text
 * and big text into one string. It accepts the notification if it comes from mpesaPackages, or
 * from messagingPackages when the text has M-Pesa wording and a ten-character code. From accepted
 * text it takes an amount, a direction guess and a counterparty, and builds a JSON item. The item
 * goes to MpesaNotificationStore.add, and only a newly stored item raises a review notification
 * that opens MainActivity.
 */
package com.vallevan.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.json.JSONObject

class MpesaNotificationListener : NotificationListenerService() {
    /**
     * Notifications from these packages skip the wording and code checks below.
     */
    private val mpesaPackages = setOf("com.safaricom.mpesa.lifestyle", "com.safaricom.mpesa")
    private val messagingPackages = setOf(
        "com.google.android.apps.messaging",
        "com.samsung.android.messaging",
        "com.android.mms",
        "com.truecaller"
    )

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (!MpesaNotificationStore.enabled(this)) return
        val extras = sbn.notification.extras
        // Blank fields are dropped and duplicates are removed, so a big text equal to the text
        // appears once; whitespace runs become single spaces.
        val content = listOfNotNull(
            extras.getCharSequence(Notification.EXTRA_TITLE),
            extras.getCharSequence(Notification.EXTRA_TEXT),
            extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
        )
            .map { it.toString().trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" ")
            .replace(Regex("\\s+"), " ")
            .trim()
        if (content.isBlank()) return

        // The first standalone run of ten uppercase letters or digits counts as the code, so a
        // ten-digit number also matches; null when none is found.
        val code = Regex("\\b[A-Z0-9]{10}\\b").find(content)?.value
        val isMpesaText = content.contains("M-PESA", true) ||
            content.contains("MPESA", true) ||
            content.contains(" confirmed", true)
        val accepted = sbn.packageName in mpesaPackages || (sbn.packageName in messagingPackages && isMpesaText && code != null)
        if (!accepted) return

        // Accepts forms like "Ksh1,250.00" or "KES 300" and strips commas, so the first becomes
        // 1250.0; with no amount the notification is ignored.
        val amount = Regex("""(?:Ksh|KES)\.?\s*([0-9,]+(?:\.[0-9]{1,2})?)""", RegexOption.IGNORE_CASE)
            .find(content)
            ?.groupValues
            ?.get(1)
            ?.replace(",", "")
            ?.toDoubleOrNull()
            ?: return

        // Classify direction from keywords; ambiguous transfers are left for review.
        val lower = content.lowercase()
        // Branch order matters: "Reversed ... received" hits the review keywords first and becomes
        // REVIEW, and "received" wins over "sent to".
        val suggestedType = when {
            lower.contains("reversal") || lower.contains("reversed") || lower.contains("withdraw") ||
            lower.contains("deposit") || lower.contains("m-shwari") || lower.contains("kcb m-pesa") -> "REVIEW"
            lower.contains("received") -> "INCOME"
            lower.contains("sent to") || lower.contains("paid to") || lower.contains("buy goods") || lower.contains("airtime") -> "EXPENSE"
            else -> "REVIEW"
        }

        // The lazy capture stops at " on ", a period or the end, so "received from SHOP ABC on"
        // yields "SHOP ABC". A name containing a period is cut there.
        val regex = if (suggestedType == "INCOME") Regex("received from\\s+(.+?)(?:\\s+on\\s|\\.|$)", RegexOption.IGNORE_CASE)
            else Regex("(?:sent to|paid to|paid for)\\s+(.+?)(?:\\s+on\\s|\\s+for account|\\.|$)", RegexOption.IGNORE_CASE)
        val party = regex.find(content)?.groupValues?.get(1)?.trim()
        // Without a code, the id hashes the post time and text, so the same posting seen twice
        // maps to one id.
        val id = code ?: MpesaNotificationStore.hash("${sbn.postTime}|$content")

        // JSONObject.put with a null value removes the key, so code and party are absent when not
        // found.
        val item = JSONObject().put("id", id).put("code", code).put("amount", amount)
            .put("party", party).put("suggestedType", suggestedType).put("rawText", content)
            .put("receivedAt", sbn.postTime)
        // add returns false for ids already seen or pending, which stops repeat alerts.
        if (MpesaNotificationStore.add(this, item)) notifyReview(item)
    }

    private fun notifyReview(item: JSONObject) {
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel("biziq_mpesa_review", "M-Pesa transaction review", NotificationManager.IMPORTANCE_HIGH))
        }
        val open = Intent(Intent.ACTION_VIEW, Uri.parse("biziq://mpesa-review"), this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The id's hashCode is the request code here and the notification id below, so each item
        // gets its own intent and a repost of the same id replaces it.
        val pending = PendingIntent.getActivity(this, item.getString("id").hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val direction = when (item.getString("suggestedType")) {
            "INCOME" -> "received"
            "EXPENSE" -> "paid"
            else -> "needs classification"
        }
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, "biziq_mpesa_review") else Notification.Builder(this)
        val notification = builder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Review M-Pesa transaction")
            .setContentText("KES ${item.getDouble("amount")} $direction${item.optString("party").takeIf { it.isNotBlank() }?.let { " - $it" } ?: ""}")
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        manager.notify(item.getString("id").hashCode(), notification)
    }
}
