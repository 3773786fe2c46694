/*
 * Keeps the listener's state in one private SharedPreferences file: an enabled flag, pending items
 * as a JSON array string, and seen ids as an ordered JSON array. add rejects ids already seen or
 * pending, then appends the item and trims both lists. remove drops a pending item but leaves its
 * id in the seen list, so the same id is not stored again while it stays there.
 */
package com.vallevan.app

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object MpesaNotificationStore {
    private const val PREFS = "biziq_mpesa_listener"
    private const val PENDING = "pending_transactions"
    private const val SEEN = "seen_transaction_ids"
    private const val SEEN_ORDERED = "seen_transaction_ids_ordered"
    private const val ENABLED = "enabled"

    /**
     * Off until setEnabled(true) is called.
     */
    fun enabled(context: Context): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ENABLED, false)
    fun setEnabled(context: Context, value: Boolean) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ENABLED, value).apply()

    /**
     * A malformed stored string yields an empty array instead of throwing.
     */
    fun all(context: Context): JSONArray = runCatching {
        JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PENDING, "[]"))
    }.getOrDefault(JSONArray())

    fun add(context: Context, item: JSONObject): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Oldest first; ids kept by the earlier unordered set are read from it once, in no order.
        val seen = prefs.getString(SEEN_ORDERED, null)?.let { JSONArray(it) }?.let { a -> MutableList(a.length()) { a.getString(it) } }
            ?: prefs.getStringSet(SEEN, emptySet()).orEmpty().toMutableList()
        val id = item.getString("id")
        if (seen.contains(id)) return false
        val list = all(context)
        // This also catches ids that are still pending but absent from the seen list.
        for (i in 0 until list.length()) if (list.getJSONObject(i).getString("id") == id) return false
        list.put(item)
        val capped = JSONArray()
        // Keeps the newest 100: with 101 items, indices 1 to 100 are copied and the oldest is
        // dropped.
        for (i in maxOf(0, list.length() - 100) until list.length()) capped.put(list.getJSONObject(i))
        seen.add(id)
        // Only the newest 500 ids are kept, so an id older than that can be accepted again.
        val cappedSeen = JSONArray(seen.takeLast(500))
        prefs.edit().putString(PENDING, capped.toString()).putString(SEEN_ORDERED, cappedSeen.toString()).apply()
        return true
    }

    fun remove(context: Context, id: String) {
        val list = all(context)
        val next = JSONArray()
        for (i in 0 until list.length()) if (list.getJSONObject(i).optString("id") != id) next.put(list.getJSONObject(i))
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PENDING, next.toString()).apply()
    }

    /**
     * Keeps the first 24 hex characters, which is 96 bits of the SHA-256 digest of the UTF-8
     * bytes.
     */
    fun hash(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }.take(24)
}
