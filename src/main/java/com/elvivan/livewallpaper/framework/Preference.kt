package com.elvivan.livewallpaper.framework

import android.content.Context
import android.content.SharedPreferences

import kotlin.reflect.KProperty

/**
 * Property delegate behind the settings. Each value lives in the app's SharedPreferences under the
 * property's name, typed by its default; an unset value reads the default.
 */
class Preference<T>(private val default: T) {

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = with(preferences) {
        when (default) {
            is Int -> getInt(property.name, default)
            is Long -> getLong(property.name, default)
            is Boolean -> getBoolean(property.name, default)
            is String -> getString(property.name, default)
            else -> throw IllegalArgumentException("Unsupported preference type: $default")
        } as T
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = with(preferences.edit()) {
        when (value) {
            is Int -> putInt(property.name, value)
            is Long -> putLong(property.name, value)
            is Boolean -> putBoolean(property.name, value)
            is String -> putString(property.name, value)
            else -> throw IllegalArgumentException("Unsupported preference type: $value")
        }.apply()
    }

    companion object {
        private lateinit var preferences: SharedPreferences

        /**
         * Opens the store; the Application calls it before any setting is read.
         */
        fun init(context: Context) {
            preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        }
    }
}
