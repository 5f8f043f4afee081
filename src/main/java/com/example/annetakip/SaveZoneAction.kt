/*
 * Writes the edited name and radius onto an existing zone key, then leaves editing mode.
 * updateChildren touches only those two fields, so the zone's coordinates remain. A blank name is
 * stored as the default zone name, and the editing flag clears without waiting for the write to
 * finish.
 */
package com.example.annetakip

import androidx.compose.runtime.MutableState
import com.google.firebase.database.DatabaseReference

class SaveZoneAction(
    private val database: DatabaseReference,
    private val key: String,
    private val editNameState: MutableState<String>,
    private val editRadiusState: MutableState<Float>,
    private val isEditingState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        database.child("safe_zones").child(key).updateChildren(
            mapOf(
                "name" to editNameState.value.ifBlank { "Güvenli Bölge" },
                "radius" to editRadiusState.value.toDouble()
            )
        )
        isEditingState.value = false
    }
}
