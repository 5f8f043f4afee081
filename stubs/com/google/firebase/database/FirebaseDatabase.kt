// Stand-in for the Firebase Realtime Database, which no registry serves: one in-memory tree per
// process, children in key order. Listeners at, above or below a written path hear of it at once.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    val reference = DatabaseReference(emptyList())

    companion object {
        private val instance = FirebaseDatabase()
        fun getInstance() = instance
    }
}

class DatabaseReference internal constructor(private val path: List<String>) {
    fun child(path: String) = DatabaseReference(this.path + path.split('/'))

    /**
     * Returns Unit here, while Firebase's setValue returns a Task that completes once the write is
     * committed.
     */
    fun setValue(value: Any?) = write(listOf(path to value))

    /** Sets each named child and keeps the others. */
    fun updateChildren(values: Map<String, Any?>) = write(values.map { (k, v) -> path + k to v })

    fun removeValue() = setValue(null)

    fun addValueEventListener(listener: ValueEventListener) = listener.also {
        listeners += path to it
        // Calls the listener at once, inside this call, while real Firebase delivers data later on
        // the main thread.
        it.onDataChange(snapshot(path))
    }

    private companion object {
        val root = mutableMapOf<String, Any>()
        val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()

        fun snapshot(path: List<String>) =
            DataSnapshot(path.lastOrNull(), path.fold(root as Any?) { node, name -> (node as? Map<*, *>)?.get(name) })

        fun write(values: List<Pair<List<String>, Any?>>) {
            for ((path, value) in values) put(root, path, value)
            listeners.filter { (at, _) -> values.any { (path, _) -> at.zip(path).all { it.first == it.second } } }
                .forEach { (at, listener) -> listener.onDataChange(snapshot(at)) }
        }

        /** Nodes left empty are dropped, as in Firebase. */
        fun put(node: MutableMap<String, Any>, path: List<String>, value: Any?) {
            @Suppress("UNCHECKED_CAST")
            val child = if (path.size > 1) (node[path[0]] as? MutableMap<String, Any> ?: mutableMapOf()).also {
                put(it, path.drop(1), value)
            } else if (value is Map<*, *>) mutableMapOf<String, Any>().also { map ->
                value.forEach { (k, v) -> put(map, listOf("$k"), v) }
            } else value
            if (child == null || child == emptyMap<String, Any>()) node.remove(path[0]) else node[path[0]] = child
        }
    }
}

class DataSnapshot internal constructor(val key: String?, private val value: Any?) {
    fun child(name: String) = DataSnapshot(name, (value as? Map<*, *>)?.get(name))

    val children get() = (value as? Map<*, *>).orEmpty().toSortedMap(compareBy { "$it" }).map { DataSnapshot("${it.key}", it.value) }

    /** Numbers convert as in Firebase; Kotlin's Double::class.java is the primitive class. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getValue(type: Class<T>): T? = when (type.kotlin.javaObjectType) {
        java.lang.Double::class.java -> (value as Number?)?.toDouble()
        java.lang.Long::class.java -> (value as Number?)?.toLong()
        Integer::class.java -> (value as Number?)?.toInt()
        else -> value
    } as T?
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

/**
 * Empty here, while Firebase's DatabaseError carries a code and a message.
 */
class DatabaseError
