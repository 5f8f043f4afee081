/*
 * Callable that removes the safe zone stored under the given key in the database.
 */
package com.example.annetakip

import com.google.firebase.database.DatabaseReference

class DeleteZoneAction(
    private val database: DatabaseReference,
    private val key: String
) : () -> Unit {
    override fun invoke() {
        database.child("safe_zones").child(key).removeValue()
    }
}
