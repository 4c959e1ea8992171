/*
 * Persists pending sync requests per key and hands them back once. saveItems reads what is already
 * stored under the key, appends the new requests, drops duplicates and writes the merged array
 * back. getItems reads and decodes the array and removes the key only after decoding succeeds, so
 * a second call finds nothing. Both paths share getJsonData and parseJson, and each request is
 * written as a class-name and fields pair so Class.forName can rebuild its concrete type.
 */
package com.lanvino.common.controller.remotesync.newremotesync

import android.content.Context
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.remotesync.RemoteSyncUtil
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.rendator.sdk.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Keeps pending sync requests as one Gson JSON array per key in the private "remote_sync_storage"
 * preferences file, each request stored as its class name and its fields so it comes back as its own type.
 */
class RemoteSyncStorageNew(private val key: String,
                           private val context: Context) {

    companion object {
        /**
         * The key is the provisioning username, a colon, then the account sync string, so each
         * username and account pairing gets its own stored list.
         */
        fun createKey(account: Account, settings: Settings): String{
            return "${settings.getStr(ESetting.ProvisioningUsername)}:" +
                    RemoteSyncUtil.createAccountSyncString(account.data)
        }
    }

    private val TAG = javaClass.simpleName
    private val fileName = "remote_sync_storage"

    fun saveItems(items: List<SyncRequestNew>): Disposable {
        return addSyncItems(context, key, items)
    }

    fun getItems(): Single<List<SyncRequestNew>> {
        // Clearing runs in doOnSuccess, so a failed read or decode leaves the stored data in
        // place.
        return parseJson(getJsonData(context, key))
                .doOnSuccess { clearDataFromKey(context, key) }
    }

    private fun storeToJson(context: Context, key: String, list: List<SyncRequestNew>) {
        val sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        if (sharedPreferences != null) {
            val editor = sharedPreferences.edit()
            // Two requests become an array of two pairs, each a class-name string followed by that
            // request's field tree; apply writes in the background.
            editor.putString(key, Gson().toJson(list.map { listOf(JsonPrimitive(it.javaClass.name), Gson().toJsonTree(it)) }))
            editor.apply()
        }
    }

    private fun getJsonData(context: Context, key: String): Single<String> {
        return Single.fromCallable {
            val sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            // A missing key or missing preferences yields an empty string, which parseJson turns
            // into an empty list.
            sharedPreferences?.getString(key, "") ?: ""
        }
                .observeOn(Schedulers.io())
    }

    private fun parseJson(source: Single<String>): Single<List<SyncRequestNew>> {

        return source.map { jsonArray ->
            return@map if (jsonArray.isEmpty()) {
                emptyList()
            } else {
                // Each inner list is destructured as the class name, then the field tree; distinct
                // drops repeats using the requests' equals.
                fromJson<List<List<JsonElement>>>(Gson(),jsonArray)
                        .map { (type, request) -> Gson().fromJson(request, Class.forName(type.asString)) as SyncRequestNew }.distinct()
            }
        }
    }

    private fun clearDataFromKey(context: Context, key: String) {
        val sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        if (sharedPreferences != null) {
            val editor = sharedPreferences.edit()
            editor.remove(key)
            editor.apply()
        }
    }

    private fun addSyncItems(context: Context, key: String, items: List<SyncRequestNew>): Disposable {
        return parseJson(getJsonData(context, key))
                .map {
                    // Stored items keep their order ahead of the new ones, and distinct keeps the
                    // first copy of any duplicate; on error nothing is written and the failure is
                    // only logged.
                    val newItems = it.toMutableList()
                    newItems.addAll(items)
                    newItems.distinct()
                }
                .subscribe(
                        { list -> storeToJson(context, key, list) },
                        { e -> Log.e(TAG, "Failed to getJson data.", e) }
                )
    }

    private inline fun <reified T> fromJson(gson: Gson, json: String): T =
            gson.fromJson(json, object: TypeToken<T>() {}.type)
}
