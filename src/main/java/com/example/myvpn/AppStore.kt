/*
 * Keeps the app's persistent state in one private SharedPreferences file: the auth token, user
 * name, device id, stored key pair, cached response strings and chosen country code. Each property
 * reads from preferences on every get and writes asynchronously with apply() on set, so this class
 * holds no values in memory. clear() wipes the whole file, keys included.
 */
package com.example.myvpn

import android.content.Context
import android.content.SharedPreferences

/**
 * Doimiy ma'lumotlar (token, kalitlar, kesh) shu yerda saqlanadi.
 */
class AppStore(context: Context) {
    /**
     * Uses the application context so the store does not keep a reference to the Activity or
     * Service that created it.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) {
            prefs.edit().putString(KEY_TOKEN, value).apply()
        }

    var userName: String
        get() = prefs.getString(KEY_USER, "") ?: ""
        set(value) {
            prefs.edit().putString(KEY_USER, value).apply()
        }

    /**
     * Reads 0 when no device id has been saved.
     */
    var deviceId: Long
        get() = prefs.getLong(KEY_DEVICE_ID, 0L)
        set(value) {
            prefs.edit().putLong(KEY_DEVICE_ID, value).apply()
        }

    /**
     * Returns null unless both halves are present, so a half-written pair is never handed out.
     */
    fun keys(): StoredKeys? {
        val privateKey = prefs.getString(KEY_PRIVATE, null) ?: return null
        val publicKey = prefs.getString(KEY_PUBLIC, null) ?: return null
        return StoredKeys(privateKey, publicKey)
    }

    /**
     * Both keys go into one editor and one apply(), so they are committed together.
     */
    fun saveKeys(keys: StoredKeys) {
        prefs.edit()
            .putString(KEY_PRIVATE, keys.privateKey)
            .putString(KEY_PUBLIC, keys.publicKey)
            .apply()
    }

    // --- So'nggi javoblar keshi ---

    var cachedMe: String?
        get() = prefs.getString(KEY_CACHE_ME, null)
        set(value) {
            prefs.edit().putString(KEY_CACHE_ME, value).apply()
        }

    var cachedServers: String?
        get() = prefs.getString(KEY_CACHE_SERVERS, null)
        set(value) {
            prefs.edit().putString(KEY_CACHE_SERVERS, value).apply()
        }

    /** Saqlangan davlat kodi. */
    var country: String?
        get() = prefs.getString(KEY_COUNTRY, null)
        set(value) {
            prefs.edit().putString(KEY_COUNTRY, value).apply()
        }

    /** Barcha saqlangan ma'lumotlarni o'chiradi. */
    fun clear() = prefs.edit().clear().apply()

    private companion object {
        const val PREFS_NAME = "vpn_prefs"
        const val KEY_TOKEN = "token"
        const val KEY_USER = "user_name"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_PRIVATE = "wg_private"
        const val KEY_PUBLIC = "wg_public"
        const val KEY_CACHE_ME = "cache_me"
        const val KEY_COUNTRY = "country"
        const val KEY_CACHE_SERVERS = "cache_servers"
    }
}
