// Stand-ins for Firebase's ValueEventListener and DatabaseError (the stand-in never cancels).
package com.google.firebase.database

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError
