package com.beldelor.responder.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one Preferences DataStore; SessionStore keeps the signed-in session in it. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "session")
