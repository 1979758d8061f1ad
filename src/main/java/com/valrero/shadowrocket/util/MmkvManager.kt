/*
 * Keeps servers and subscriptions in MMKV as Gson JSON and keeps the server order list in step
 * with the server entries. Server writes update both the entry and the order list and set
 * Core.serverDataChange, which the main screen checks to decide whether to reload. Removing a
 * subscription also removes every server whose subscriptionId matches.
 */
package com.valrero.shadowrocket.util

import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.valrero.shadowrocket.Core
import com.valrero.shadowrocket.dto.ServerConfig
import com.valrero.shadowrocket.dto.SubscriptionItem

/**
 * Subscriptions in MMKV "SUB" (id to JSON), servers in "SERVER_CONFIG" (guid to JSON), and their order
 * in "MAIN" under KEY_ANG_CONFIGS.
 */
object MmkvManager {
    private const val KEY_ANG_CONFIGS = "ANG_CONFIGS"
    /**
     * These are getters, so each use asks MMKV for the store by id in multi-process mode.
     */
    private val mainStorage get() = MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
    private val serverStorage get() = MMKV.mmkvWithID("SERVER_CONFIG", MMKV.MULTI_PROCESS_MODE)
    private val subStorage get() = MMKV.mmkvWithID("SUB", MMKV.MULTI_PROCESS_MODE)

    fun decodeCurrentSub(): String = Core.defaultSubUUID

    fun decodeServerList(): MutableList<String> {
        val json = mainStorage.decodeString(KEY_ANG_CONFIGS)
        // A missing or empty entry gives an empty list; each call returns a new mutable list that
        // the caller may change.
        return if (json.isNullOrEmpty()) mutableListOf() else Gson().fromJson(json, Array<String>::class.java).toMutableList()
    }

    private fun encodeServerList(list: List<String>) {
        mainStorage.encode(KEY_ANG_CONFIGS, Gson().toJson(list))
        Core.serverDataChange = true
    }

    fun decodeServerConfig(guid: String): ServerConfig? =
        serverStorage.decodeString(guid)?.let { Gson().fromJson(it, ServerConfig::class.java) }

    /**
     * Synchronized so that two read-modify-write passes over the order list cannot overwrite each
     * other.
     */
    @Synchronized
    fun encodeServerConfig(guid: String, config: ServerConfig) {
        serverStorage.encode(guid, Gson().toJson(config))
        // Only unseen guids are appended, so saving a server again keeps its place in the order.
        encodeServerList(decodeServerList().apply { if (!contains(guid)) add(guid) })
    }

    @Synchronized
    fun removeServer(guid: String) {
        serverStorage.removeValueForKey(guid)
        encodeServerList(decodeServerList().apply { remove(guid) })
    }

    /**
     * Every server is decoded to test its subscription, so the cost grows with the total number of
     * servers.
     */
    fun decodeServerListViaSub(subid: String): List<String> =
        decodeServerList().filter { decodeServerConfig(it)?.subscriptionId == subid }

    fun removeServerViaSubid(subid: String) {
        // There is one removeServer call per guid, and each one rewrites the order list.
        decodeServerListViaSub(subid).forEach { removeServer(it) }
    }

    /**
     * An unknown id gives a default SubscriptionItem rather than null.
     */
    fun decodeSubViaSubId(subid: String): SubscriptionItem =
        subStorage.decodeString(subid)?.let { Gson().fromJson(it, SubscriptionItem::class.java) } ?: SubscriptionItem()

    fun decodeSubscriptions(): List<Pair<String, SubscriptionItem>> =
        subStorage.allKeys().map { it to decodeSubViaSubId(it) }

    fun encodeSubscription(subid: String, item: SubscriptionItem) {
        subStorage.encode(subid, Gson().toJson(item))
    }

    fun removeSubscription(subid: String) {
        subStorage.removeValueForKey(subid)
        removeServerViaSubid(subid)
    }
}
