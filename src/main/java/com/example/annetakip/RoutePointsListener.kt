/*
 * Rebuilds the displayed route from all child points of a snapshot on each change. Children
 * without both coordinates are dropped, and the rest are sorted by timestamp, with a missing
 * timestamp counting as 0. Points are then filtered against the last kept point so that
 * implausible jumps are removed. The sum of straight-line distances between consecutive kept
 * points is published in meters.
 */
package com.example.annetakip

import android.location.Location
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class RoutePointsListener(
    private val routePointsState: MutableState<List<LatLng>>,
    private val totalDistanceState: MutableState<Double>
) : ValueEventListener {
    override fun onDataChange(s: DataSnapshot) {
        val pointsWithTime = mutableListOf<Pair<Long, LatLng>>()
        for (child in s.children) {
            val lat = child.child("latitude").getValue(Double::class.java)
            val lng = child.child("longitude").getValue(Double::class.java)
            val timestamp = child.child("timestamp").getValue(Long::class.java) ?: 0L
            if (lat != null && lng != null) pointsWithTime.add(timestamp to LatLng(lat, lng))
        }
        
        if (pointsWithTime.size > 1) pointsWithTime.sortBy { it.first }

        val filteredPoints = mutableListOf<Pair<Long, LatLng>>()
        // One reused buffer, since distanceBetween writes the distance in meters into index 0.
        val distanceResults = FloatArray(1)
        for (p in pointsWithTime) {
            if (filteredPoints.isEmpty()) {
                filteredPoints.add(p)
                continue
            }
            val last = filteredPoints.last()
            Location.distanceBetween(last.second.latitude, last.second.longitude, p.second.latitude, p.second.longitude, distanceResults)
            // Example: 100 m from the last kept point over 2000 ms gives 50 m/s, so the point is
            // dropped and the next one is still compared with that same kept point; equal
            // timestamps give speed 0, so such a point is kept.
            val timeDiffSec = (p.first - last.first) / 1000.0
            val speed = if (timeDiffSec > 0) distanceResults[0] / timeDiffSec else 0.0
            // Skip points implying a jump faster than 25 m/s from the last kept point
            if (speed <= 25.0) filteredPoints.add(p)
        }
        routePointsState.value = filteredPoints.map { it.second }

        var dist = 0.0
        // Reads back the list just published; with zero or one point the range is empty and the
        // distance stays 0.
        for (i in 0 until routePointsState.value.size - 1) {
            val results = FloatArray(1)
            Location.distanceBetween(routePointsState.value[i].latitude, routePointsState.value[i].longitude, routePointsState.value[i + 1].latitude, routePointsState.value[i + 1].longitude, results)
            dist += results[0]
        }
        totalDistanceState.value = dist
    }
    override fun onCancelled(error: DatabaseError) {}
}
