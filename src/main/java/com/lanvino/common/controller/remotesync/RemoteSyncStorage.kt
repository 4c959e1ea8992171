/*
 * Saves three lists of pending requests for each connection: sync items, item updates and
 * conversation updates. They all live in one private SharedPreferences file, under a key built
 * from the connection's account type, its server and the list's name. Reads are wrapped in
 * Single.fromCallable, so nothing is loaded until a caller subscribes. Each save replaces the
 * whole list. Each remove reads the list, drops the matching requestId and saves what is left.
 */
package com.lanvino.common.controller.remotesync

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Single

/**
 * Keeps the unsent change requests of each connection, by its key, as Gson JSON in private preferences.
 */
object RemoteSyncStorage {
    private const val FILE_NAME = "remote_sync_pending"
    private const val SYNC_ITEMS = "syncItems"
    private const val UPDATE_ITEMS = "updateItems"
    private const val UPDATE_CONVERSATIONS = "updateConversations"

    private val gson = Gson()

    /**
     * The preferences read and the JSON parse run only on subscription, on whatever scheduler the
     * subscriber uses.
     */
    fun retrieveRemoteSyncPendingList(context: Context, data: RemoteSyncData): Single<List<SyncRequest.SyncItemRequest>> =
            Single.fromCallable { read<SyncRequest.SyncItemRequest>(context, data, SYNC_ITEMS) }

    fun retrieveUpdateItemPendingList(context: Context, data: RemoteSyncData): Single<List<SyncRequest.UpdateItemRequest>> =
            Single.fromCallable { read<SyncRequest.UpdateItemRequest>(context, data, UPDATE_ITEMS) }

    fun retrieveUpdateConversationPendingList(context: Context, data: RemoteSyncData): Single<List<SyncRequest.UpdateConversationRequest>> =
            Single.fromCallable { read<SyncRequest.UpdateConversationRequest>(context, data, UPDATE_CONVERSATIONS) }

    fun saveSyncItemPendingList(context: Context, data: RemoteSyncData, list: List<SyncRequest.SyncItemRequest>) =
            write(context, data, SYNC_ITEMS, list)

    fun saveUpdateItemPendingList(context: Context, data: RemoteSyncData, list: List<SyncRequest.UpdateItemRequest>) =
            write(context, data, UPDATE_ITEMS, list)

    fun saveUpdateConversationPendingList(context: Context, data: RemoteSyncData, list: List<SyncRequest.UpdateConversationRequest>) =
            write(context, data, UPDATE_CONVERSATIONS, list)

    /**
     * Drops every pending update that has this requestId. If no request has it, the same list is
     * written back unchanged. requestId is a field of the SyncRequest base class, so Gson saves
     * and restores it with each request.
     */
    fun removeUpdateItem(context: Context, data: RemoteSyncData, requestId: Long) =
            saveUpdateItemPendingList(context, data, read<SyncRequest.UpdateItemRequest>(context, data, UPDATE_ITEMS).filter { it.requestId != requestId })

    fun removeUpdateConversationData(context: Context, data: RemoteSyncData, requestId: Long) =
            saveUpdateConversationPendingList(context, data,
                    read<SyncRequest.UpdateConversationRequest>(context, data, UPDATE_CONVERSATIONS).filter { it.requestId != requestId })

    /**
     * Example: an account of type Sip on server S, for the update list, gives the key
     * "Sip|S|updateItems".
     */
    private fun key(data: RemoteSyncData, list: String) = "${data.key.accountType}|${data.key.server}|$list"

    private inline fun <reified T : SyncRequest> read(context: Context, data: RemoteSyncData, list: String): List<T> {
        val json = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key(data, list), null)
        // T is reified, so the TypeToken carries the real element class for Gson. When no entry is
        // stored, the result is an empty list, not null.
        return if (json == null) emptyList() else gson.fromJson(json, object : TypeToken<List<T>>() {}.type)
    }

    private fun write(context: Context, data: RemoteSyncData, list: String, requests: List<SyncRequest>) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key(data, list), gson.toJson(requests)).apply()
    }
}
