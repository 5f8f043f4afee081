/*
 * Shows location, status, route and safe-zone data from four database nodes as a column of text
 * rows plus one editable row per zone. Each node has a listener that writes into Compose mutable
 * states. A global snapshot write observer then posts one redraw to the main thread. redraw copies
 * every state into eight fixed TextViews and adds, updates or drops ZoneRow views by zone key.
 * Rows keep their own edit states, so a database change rewrites a row's title but leaves an open
 * editor as it is.
 */
package com.example.annetakip

import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import kotlin.math.roundToInt
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The start: the listeners fill the states from the database, shown again after each write. */
class MainActivity : ComponentActivity() {
    private val database = FirebaseDatabase.getInstance().reference
    /**
     * Every field below starts at a placeholder (null, 0, 100, "-", empty) that redraw shows until
     * a listener writes a value.
     */
    private val anneKonumuState = mutableStateOf<LatLng?>(null)
    private val anneTimestampState = mutableStateOf(0L)
    private val anneBatteryState = mutableStateOf(100)
    private val anneAddressState = mutableStateOf("-")
    private val isGpsAvailableState = mutableStateOf(true)
    private val lastHeartbeatState = mutableStateOf(0L)
    private val statusTextState = mutableStateOf("-")
    private val statusTimestampState = mutableStateOf(0L)
    private val routePointsState = mutableStateOf(emptyList<LatLng>())
    private val totalDistanceState = mutableStateOf(0.0)
    private val safeZonesState = mutableStateOf(emptyMap<String, Triple<String, LatLng, Double>>())
    private val scope = MainScope()
    private val redraw = Runnable { redraw() }
    private val rows = mutableMapOf<String, ZoneRow>()
    private lateinit var screen: LinearLayout
    private lateinit var writes: ObserverHandle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screen = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // These eight views are children 0 to 7, one for each line built in redraw; the Kapat
        // button is child 8 and zone rows follow it.
        repeat(8) { screen.addView(TextView(this)) }
        screen.addView(button("Kapat") { scope.launch { finishAfterDelay(this@MainActivity) } })
        setContentView(ScrollView(this).apply { addView(screen) })
        // The geocoder may answer on another thread.
        writes = Snapshot.registerGlobalWriteObserver { screen.removeCallbacks(redraw); screen.post(redraw) }
        // The same anneBatteryState goes to this listener and the status one, so whichever node
        // was written last sets the shown battery.
        database.child("location").addValueEventListener(
            AnneLocationListener(this, anneKonumuState, anneTimestampState, anneBatteryState, anneAddressState)
        )
        database.child("status").addValueEventListener(
            GpsStatusListener(isGpsAvailableState, lastHeartbeatState, anneBatteryState, statusTextState, statusTimestampState)
        )
        database.child("route_points").addValueEventListener(RoutePointsListener(routePointsState, totalDistanceState))
        database.child("safe_zones").addValueEventListener(SafeZonesListener(safeZonesState))
        // Runs once directly so the placeholders show before any posted redraw.
        redraw()
    }

    override fun onDestroy() {
        // Disposing the observer stops further posts to this screen once it is gone.
        writes.dispose()
        scope.cancel()
        super.onDestroy()
    }

    private fun redraw() {
        // The order of these eight lines must match child indices 0 to 7, or the TextView cast and
        // the placement go wrong.
        listOf(
            anneKonumuState.value?.let { "Konum: ${it.latitude}, ${it.longitude}" } ?: "Konum: -",
            "Sokak: ${anneAddressState.value}",
            "Konum zamanı: ${time(anneTimestampState.value)}",
            "Pil: %${anneBatteryState.value}",
            if (isGpsAvailableState.value) "GPS: açık" else "GPS: kapalı",
            "Son sinyal: ${time(lastHeartbeatState.value)}",
            "Durum: ${statusTextState.value} (${time(statusTimestampState.value)} itibarıyla)",
            "Rota: ${routePointsState.value.size} nokta, ${totalDistanceState.value.roundToInt()} m"
        ).forEachIndexed { i, line -> (screen.getChildAt(i) as TextView).text = line }
        val zones = safeZonesState.value
        (rows.keys - zones.keys).forEach { screen.removeView(rows.remove(it)) }
        for ((key, zone) in zones) {
            // A new key builds a row from the zone's current name and radius. An existing row is
            // only re-shown, so its edit states outlive later database changes. The zone's LatLng
            // is not shown.
            rows.getOrPut(key) { ZoneRow(this, database, key, zone.first, zone.third).also(screen::addView) }
                .show(zone.first, zone.third)
        }
    }

    /**
     * A timestamp of 0, the states' start value, or any negative one shows "-". Otherwise the
     * pattern is formatted in the device's time zone.
     */
    private fun time(millis: Long) = if (millis > 0) DateFormat.format("dd.MM.yyyy HH:mm:ss", millis) else "-"
}

internal fun Context.button(label: String, action: () -> Unit) =
    Button(this).apply { text = label; setOnClickListener { action() } }

/**
 * One safe zone with Düzenle and Sil and, while editing, a name field, a radius SeekBar, Kaydet and
 * İptal. Its edit states and fields are filled from the zone only when the row first appears.
 */
class ZoneRow(context: Context, database: DatabaseReference, key: String, name: String, radius: Double) :
    LinearLayout(context) {
    /**
     * These three states are written in the global snapshot, so edits also trigger the activity's
     * redraw, which calls show.
     */
    private val isEditingState = mutableStateOf(false)
    private val editNameState = mutableStateOf(name)
    private val editRadiusState = mutableStateOf(radius.toFloat())
    private val title = TextView(context)
    private val radiusText = TextView(context)
    private val editor = LinearLayout(context)

    init {
        orientation = VERTICAL
        editor.orientation = VERTICAL
        addView(title)
        addView(context.button("Düzenle", StartEditAction(isEditingState)))
        addView(context.button("Sil", DeleteZoneAction(database, key)))
        val onName = EditNameChangeHandler(editNameState)
        editor.addView(EditText(context).apply { setText(name); doAfterTextChanged { onName(it.toString()) } })
        editor.addView(radiusText)
        val onRadius = EditRadiusChangeHandler(editRadiusState)
        editor.addView(SeekBar(context).apply {
            max = 1000
            // Progress is set before the listener is attached, so the initial fill does not reach
            // onRadius. A radius over max shows as 1000 on the bar, while editRadiusState keeps
            // the full value.
            progress = radius.roundToInt()
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // fromUser is not checked, so progress set from code reaches onRadius just like a
                // drag.
                override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) = onRadius(value.toFloat())
                override fun onStartTrackingTouch(bar: SeekBar) {}
                override fun onStopTrackingTouch(bar: SeekBar) {}
            })
        })
        editor.addView(context.button("Kaydet", SaveZoneAction(database, key, editNameState, editRadiusState, isEditingState)))
        editor.addView(context.button("İptal", CancelEditAction(isEditingState)))
        addView(editor)
    }

    /** Shows the zone as the database has it, and the editor as the states have it. */
    fun show(name: String, radius: Double) {
        title.text = "$name: ${radius.roundToInt()} m"
        // The radius line reads the edit state, not the database, so it shows the unsaved value
        // while editing.
        radiusText.text = "Yarıçap: ${editRadiusState.value.roundToInt()} m"
        // The editor appears only while editing. Hidden, its views are not isShown, which the
        // tests rely on.
        editor.isVisible = isEditingState.value
    }
}
