/*
 * Publishes each location snapshot from the database into Compose state and then reverse-geocodes
 * it into an address. Coordinates, timestamp and battery are set together. A missing timestamp
 * falls back to 0 and a missing battery value to 100. The address arrives later and
 * asynchronously, in the Turkish locale. A failed lookup is printed and leaves the previous
 * address in place.
 */
package com.example.annetakip

import android.content.Context
import android.location.Geocoder
import android.os.Build
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.util.Locale
import kotlin.concurrent.thread

class AnneLocationListener(
    private val context: Context,
    private val anneKonumuState: MutableState<LatLng?>,
    private val anneTimestampState: MutableState<Long>,
    private val anneBatteryState: MutableState<Int>,
    private val anneAddressState: MutableState<String>
) : ValueEventListener {
    override fun onDataChange(s: DataSnapshot) {
        val lat = s.child("latitude").getValue(Double::class.java)
        val lng = s.child("longitude").getValue(Double::class.java)
        val ts = s.child("timestamp").getValue(Long::class.java) ?: 0L
        val batt = s.child("battery").getValue(Int::class.java) ?: 100
        // A record missing either coordinate changes no state at all, so the previous location,
        // timestamp and battery stay shown.
        if (lat != null && lng != null) {
            anneKonumuState.value = LatLng(lat, lng)
            anneTimestampState.value = ts
            anneBatteryState.value = batt
            
            try {
                val geocoder = Geocoder(context, Locale("tr"))
                // API 33 and later return through a callback. Older versions block, so they look
                // up on a thread of their own.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Asks for at most one result, preferring the street name, then the first
                    // address line, then a fixed fallback string; an empty result list leaves the
                    // address unchanged.
                    geocoder.getFromLocation(lat, lng, 1) { addresses ->
                        addresses.firstOrNull()?.let { addr ->
                            anneAddressState.value = addr.thoroughfare ?: addr.getAddressLine(0) ?: "Bilinmeyen Sokak"
                        }
                    }
                } else thread {
                    @Suppress("DEPRECATION")
                    val addresses = try { geocoder.getFromLocation(lat, lng, 1) } catch (e: Exception) { e.printStackTrace(); null }
                    addresses?.firstOrNull()?.let { addr ->
                        anneAddressState.value = addr.thoroughfare ?: addr.getAddressLine(0) ?: "Bilinmeyen Sokak"
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    override fun onCancelled(error: DatabaseError) {}
}
