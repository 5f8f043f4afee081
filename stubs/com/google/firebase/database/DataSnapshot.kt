// Stand-in for Firebase's DataSnapshot: an unchanging copy of one node of the in-memory tree.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, private val value: Any?) {
    fun child(name: String) = DataSnapshot(name, (value as? Map<*, *>)?.get(name))

    /** The children in key order, as Firebase gives them. */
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
