/*
 * Each read parses the whole JSON array string under KEY_ACCOUNTS afresh, and each removal writes
 * the filtered array back. Before init hands in a Context, prefs() is null and every call finds
 * nothing.
 */
package com.torrelia.login

import android.content.Context
import org.json.JSONArray

/**
 * The accounts of earlier logins, in order, kept in the SDK's SharedPreferences so that they last
 * across restarts. The SDK's login writes the list; the caller hands in a Context once.
 */
class AccountStore private constructor() {

    class AccountList(val accounts: List<String>)

    private var context: Context? = null

    fun init(context: Context) {
        // The application Context, so the singleton does not keep an Activity alive.
        this.context = context.applicationContext
    }

    /** The stored accounts, or null when nothing is stored or no Context was handed in. */
    fun getAccountList(): AccountList? {
        val json = prefs()?.getString(KEY_ACCOUNTS, null) ?: return null
        // A stored value that is not a JSON array makes this throw JSONException.
        val array = JSONArray(json)
        return AccountList((0 until array.length()).map { array.getString(it) })
    }

    fun removeAccount(email: String) {
        // Drops every entry equal to email, duplicates included, and keeps the rest in order; an
        // absent email rewrites the list unchanged.
        val remaining = getAccountList()?.accounts?.filter { it != email } ?: return
        // apply writes to disk later, but the next getAccountList already reads the new list.
        prefs()?.edit()?.putString(KEY_ACCOUNTS, JSONArray(remaining).toString())?.apply()
    }

    private fun prefs() = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        const val PREFS_NAME = "torrora_sdk"
        const val KEY_ACCOUNTS = "accounts"

        private val instance = AccountStore()

        @JvmStatic
        fun getInstance() = instance
    }
}
