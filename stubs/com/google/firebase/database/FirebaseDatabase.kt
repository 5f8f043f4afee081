// Stand-in for the Firebase Realtime Database, which no registry serves: one in-memory tree per process.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    val reference = DatabaseReference(emptyList())

    companion object {
        private val instance = FirebaseDatabase()
        fun getInstance() = instance
    }
}
