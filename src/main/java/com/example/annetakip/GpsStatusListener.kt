/*
 * Copies a status snapshot into five Compose states on every change. GPS availability defaults to
 * true when absent. The zone text defaults to a fixed fallback string, with timestamp 0, when the
 * zone status node lacks them. Heartbeat and battery are overwritten only when present, so missing
 * values keep whatever was last shown.
 */
package com.example.annetakip

import androidx.compose.runtime.MutableState
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class GpsStatusListener(
    private val isGpsAvailableState: MutableState<Boolean>,
    private val lastHeartbeatState: MutableState<Long>,
    private val anneBatteryState: MutableState<Int>,
    private val statusTextState: MutableState<String>,
    private val statusTimestampState: MutableState<Long>
) : ValueEventListener {
    override fun onDataChange(s: DataSnapshot) {
        isGpsAvailableState.value = s.child("gps_available").getValue(Boolean::class.java) ?: true
        s.child("last_heartbeat").getValue(Long::class.java)?.let { lastHeartbeatState.value = it }
        s.child("battery").getValue(Int::class.java)?.let { anneBatteryState.value = it }
        val statusSnap = s.child("current_zone_status")
        statusTextState.value = statusSnap.child("name").getValue(String::class.java) ?: "Güvenli Bölge dışında"
        statusTimestampState.value = statusSnap.child("timestamp").getValue(Long::class.java) ?: 0L
    }
    /**
     * Cancellation is ignored, so every state keeps its last value.
     */
    override fun onCancelled(error: DatabaseError) {}
}
