package com.beldelor.responder.data

import android.content.Context
import android.util.Base64
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * Persisted responder session in DataStore. [current] mirrors it in memory so
 * callers can read credentials without going through a coroutine.
 */
class SessionStore(private val context: Context) {

    private val gson = Gson()
    private val key = stringPreferencesKey("session_json")
    private val cache = AtomicReference<Session?>(null)

    /**
     * Blocks the constructing thread until the first DataStore read so current() is filled before
     * use; any read failure leaves the cache null, which reads as signed out.
     */
    init {
        runCatching {
            runBlocking { cache.set(read()) }
        }
    }

    fun current(): Session? = cache.get()

    /** Basic-auth credentials (Base64 of "username:password"), or null if no one is signed in. */
    fun basicAuth(): String? {
        val session = current() ?: return null
        val credentials = "${session.encUsername}:${session.encPassword}"
        // NO_WRAP keeps the value on one line; Base64.DEFAULT would end it with a line break.
        return Base64.encodeToString(credentials.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }

    suspend fun save(session: Session) {
        // The cache is set before the write, so current() returns the new session even if the
        // DataStore edit then throws.
        cache.set(session)
        context.dataStore.edit { prefs -> prefs[key] = gson.toJson(session) }
    }

    suspend fun clear() {
        cache.set(null)
        context.dataStore.edit { prefs -> prefs.remove(key) }
    }

    private suspend fun read(): Session? {
        val json = context.dataStore.data.first()[key] ?: return null
        // Stored JSON that doesn't parse reads as no session instead of throwing.
        return runCatching { gson.fromJson(json, Session::class.java) }.getOrNull()
    }
}
