/*
 * Keeps the saved cameras in memory as a StateFlow and on disk as one JSON string in private
 * SharedPreferences. initialize must run before anything else, since it sets prefs and loads the
 * list. addDevice and updateDevice each build a new list and hand it to save, which publishes it
 * to collectors and then writes the whole list back.
 */
package com.calrelin.djiremote.dji

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/** The saved cameras, kept in the app's SharedPreferences as one JSON list. */
object DjiRepository {
    private const val PREFS = "dji"
    private lateinit var prefs: SharedPreferences

    private val _devices = MutableStateFlow<List<SettingsDjiDevice>>(emptyList())
    val devices: StateFlow<List<SettingsDjiDevice>> = _devices

    fun initialize(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key reads as "[]", so the first run starts with no cameras; id and name use
        // getString, so an entry lacking either makes initialize throw.
        val a = JSONArray(prefs.getString("devices", "[]"))
        _devices.value = (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            SettingsDjiDevice(
                id = o.getString("id"),
                name = o.getString("name"),
                rtmpUrl = o.optString("rtmpUrl"),
                bleMac = o.optString("bleMac").ifEmpty { null },
                bleName = o.optString("bleName").ifEmpty { null },
                modelHint = o.optString("modelHint").ifEmpty { null },
            )
        }
    }

    /** Adds a camera with a new id and a default name, and returns it. */
    fun addDevice(): SettingsDjiDevice {
        // The default name counts the current list: with two cameras the new one is "Camera 3".
        val d = SettingsDjiDevice(UUID.randomUUID().toString(), "Camera ${_devices.value.size + 1}")
        save(_devices.value + d)
        return d
    }

    /** Replaces the camera with the same id. */
    fun updateDevice(device: SettingsDjiDevice) {
        // An id not in the list leaves every entry as it was, but the list is still saved.
        save(_devices.value.map { if (it.id == device.id) device else it })
    }

    @Synchronized
    private fun save(list: List<SettingsDjiDevice>) {
        _devices.value = list
        val a = JSONArray()
        list.forEach {
            a.put(
                JSONObject().put("id", it.id).put("name", it.name).put("rtmpUrl", it.rtmpUrl)
                    .put("bleMac", it.bleMac).put("bleName", it.bleName).put("modelHint", it.modelHint),
            )
        }
        // The flow already holds the new list; apply writes to disk asynchronously.
        prefs.edit().putString("devices", a.toString()).apply()
    }
}
