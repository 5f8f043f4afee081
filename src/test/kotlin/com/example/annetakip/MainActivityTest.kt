/*
 * Runs MainActivity under Robolectric against the in-memory database, seeding all four nodes
 * before the activity starts so the listeners get the sample at once. Tests then write to the
 * database and read the screen: screen drains the main looper so posted redraws run, then collects
 * the text of every shown TextView. Buttons and EditTexts count because they subclass TextView.
 * StreetGeocoder answers address lookups with one fixed street.
 */
package com.example.annetakip

import android.app.Activity
import android.location.Address
import android.location.Geocoder
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import java.util.Locale
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper.idleMainLooper

/** The start, `mvn -q test -Dtest=AppStart`: plays her phone with a sample and prints the screen. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() = screen(startWithSample()).forEach(::println)
}

/**
 * The same process-wide reference the activity reads, so writes here reach its listeners.
 */
val database = FirebaseDatabase.getInstance().reference

/**
 * Longitude is fixed at 29.0, so route distances come from latitude alone.
 */
fun point(lat: Double, time: Long) = mapOf("latitude" to lat, "longitude" to 29.0, "timestamp" to time)

/** Her phone's sample, then MainActivity under Robolectric. */
fun startWithSample(): Activity {
    StreetGeocoder.street = "İstiklal Caddesi"
    database.child("location").setValue(point(41.0, 1765000000000) + ("battery" to 85))
    database.child("status").setValue(mapOf("last_heartbeat" to 1765000060000,
        "battery" to 84, "current_zone_status" to mapOf("name" to "Ev", "timestamp" to 1764990000000)))
    // Key order (a, b, c) differs from time order (b at 0, c at 60000, a at 120000). Each step is
    // 0.0009° of latitude, about 100 m, giving the 200 m the tests expect.
    database.child("route_points").setValue(mapOf("a" to point(41.0018, 120000), "b" to point(41.0, 0), "c" to point(41.0009, 60000)))
    // Ev's radius is an Int and Okul's a Double, so both number kinds pass through getValue.
    database.child("safe_zones").setValue(mapOf("ev" to point(41.0, 0) + mapOf("name" to "Ev", "radius" to 150),
        "okul" to point(41.02, 0) + mapOf("name" to "Okul", "radius" to 300.0)))
    // setup() drives the activity through create, start and resume, which registers the listeners.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The texts, buttons and fields shown once the main thread is idle. */
fun screen(activity: Activity) = idleMainLooper().let {
    // isShown is false when any ancestor is hidden, so a closed editor's fields are left out.
    views(activity.requireViewById(android.R.id.content)).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }
}

/**
 * Walks the tree depth-first with each parent before its children, which sets the index order used
 * by press and nth.
 */
fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** Stand-in for Android's geocoder: one address on [street], as a device would answer. */
@Implements(Geocoder::class)
class StreetGeocoder {
    companion object {
        /**
         * Shared by every lookup; null gives an address with no street name.
         */
        var street: String? = null
    }

    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int, listener: Geocoder.GeocodeListener) =
        listener.onGeocode(listOf(Address(Locale("tr")).apply { thoroughfare = street }))
}

/** Each of the app's jobs on the start's sample, with the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each test instance starts its own activity after rewriting all four nodes to the sample.
     */
    private val activity = startWithSample()

    private fun shows(vararg lines: String) = screen(activity).let { shown -> lines.forEach { assertTrue(it, it in shown) } }

    private fun lacks(start: String) = assertFalse(start, screen(activity).any { it.startsWith(start) })

    /**
     * Idles first so rows added by pending redraws exist. index picks among matching shown buttons
     * in tree order, so 1 is the second zone row.
     */
    private fun press(label: String, index: Int = 0) = idleMainLooper().let {
        views(activity.window.decorView).filter { it is Button && it.isShown && it.text == label }[index].performClick()
    }

    private inline fun <reified T> nth(index: Int) = views(activity.window.decorView).filterIsInstance<T>()[index]

    @Test
    fun startShowsHerPhone() = shows("Konum: 41.0, 29.0", "Sokak: İstiklal Caddesi", "Kapat")

    @Test
    fun positionNeedsBothCoordinatesAndDefaultsTheRest() {
        lacks("Konum zamanı: -")
        StreetGeocoder.street = null
        database.child("location").setValue(mapOf("latitude" to 40.9, "longitude" to 29.1))
        shows("Konum: 40.9, 29.1", "Sokak: Bilinmeyen Sokak", "Konum zamanı: -", "Pil: %100")
        database.child("location").setValue(mapOf("latitude" to 41.5, "battery" to 55))
        // A location lacking longitude must leave the last position shown.
        shows("Konum: 40.9, 29.1", "Konum zamanı: -", "Pil: %100")
    }

    @Test
    fun statusShowsGpsBatteryAndZoneOrItsDefault() {
        shows("GPS: açık", "Pil: %84")
        lacks("Durum: Ev (-")
        lacks("Son sinyal: -")
        database.child("status").setValue(mapOf("gps_available" to false))
        shows("GPS: kapalı", "Pil: %84", "Durum: Güvenli Bölge dışında (- itibarıyla)")
    }

    @Test
    fun routeTakesPointsInTimeOrderAndDropsJumps() {
        shows("Rota: 3 nokta, 200 m")
        // d lies about 2 km north of a within 10 s, and e adds 100 m. The expected 4 points and
        // 300 m mean d is dropped.
        database.child("route_points").updateChildren(mapOf("d" to point(41.02, 130000), "e" to point(41.0027, 180000)))
        shows("Rota: 4 nokta, 300 m")
    }

    @Test
    fun zonesNeedCoordinatesAndDefaultNameAndRadius() {
        shows("Ev: 150 m", "Okul: 300 m")
        database.child("safe_zones/ev/longitude").removeValue()
        // Okul loses its name but keeps its radius, so its title expects the default name.
        database.child("safe_zones/okul").updateChildren(mapOf("name" to null, "radius" to null))
        shows("Güvenli Bölge: 150 m")
        lacks("Ev:")
    }

    @Test
    fun editSavesNameAndRadiusAndKeepsTheZone() {
        press("Düzenle")
        nth<EditText>(0).setText("Anne Evi")
        // Set from code, which still reaches onRadius since fromUser is not checked.
        nth<SeekBar>(0).progress = 400
        shows("Yarıçap: 400 m")
        press("Kaydet")
        shows("Anne Evi: 400 m")
        lacks("Kaydet")
    }

    @Test
    fun cancelWritesNothingAndBlankNameSavesDefault() {
        press("Düzenle", 1)
        nth<EditText>(1).setText(" ")
        press("İptal")
        shows("Okul: 300 m")
        lacks("Kaydet")
        press("Düzenle", 1)
        press("Kaydet")
        shows("Güvenli Bölge: 300 m")
    }

    @Test
    fun deleteRemovesTheZone() {
        press("Sil", 1)
        lacks("Okul")
    }

    @Test
    fun closeFinishesAfterThreeSeconds() {
        press("Kapat")
        // The delay must not end at 2999 ms but must end by 3000.
        idleMainLooper(2999, MILLISECONDS)
        assertFalse(activity.isFinishing)
        idleMainLooper(1, MILLISECONDS)
        assertTrue(activity.isFinishing)
    }
}
