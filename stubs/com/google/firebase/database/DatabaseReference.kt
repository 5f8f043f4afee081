// Stand-in for Firebase's DatabaseReference: listeners at, above or below a written path hear at once.
package com.google.firebase.database

class DatabaseReference internal constructor(private val path: List<String>) {
    fun child(path: String) = DatabaseReference(this.path + path.split('/'))

    fun setValue(value: Any?) = write(listOf(path to value))

    /** Sets each named child and keeps the others. */
    fun updateChildren(values: Map<String, Any?>) = write(values.map { (k, v) -> path + k to v })

    fun removeValue() = setValue(null)

    fun addValueEventListener(listener: ValueEventListener) = listener.also {
        listeners += path to it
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
