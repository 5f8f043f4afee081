/*
 * Rebuilds the whole map of safe zones from a snapshot on every change. Each entry is keyed by its
 * database child key and holds a name, a center and a radius. A fresh map replaces the state each
 * time, so zones deleted in the database disappear from it.
 */
package com.example.annetakip

import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class SafeZonesListener(
    private val safeZonesState: MutableState<Map<String, Triple<String, LatLng, Double>>>
) : ValueEventListener {
    override fun onDataChange(s: DataSnapshot) {
        val newZones = mutableMapOf<String, Triple<String, LatLng, Double>>()
        for (child in s.children) {
            val lat = child.child("latitude").getValue(Double::class.java)
            val lng = child.child("longitude").getValue(Double::class.java)
            // A missing name falls back to a fixed default string and a missing radius to 150.
            val name = child.child("name").getValue(String::class.java) ?: "Güvenli Bölge"
            val radius = child.child("radius").getValue(Double::class.java) ?: 150.0
            if (lat != null && lng != null) newZones[child.key!!] = Triple(name, LatLng(lat, lng), radius)
        }
        safeZonesState.value = newZones
    }
    override fun onCancelled(error: DatabaseError) {}
}
