/*
 * Gives every Context access to one shared Preferences DataStore, backed by the named file, which
 * the preset repository reads and edits.
 */
@file:JvmName("PresetPreferencesRepositoryKt")

package com.example.beatmonkey.crystal.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.presetDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "beatmonkey_preset_prefs"
)
