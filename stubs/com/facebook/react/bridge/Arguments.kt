// Stand-in for React Native's Arguments: turns a Bundle into the map JavaScript receives (numbers
// become doubles, nested bundles maps, arrays and lists lists).
package com.facebook.react.bridge

import android.os.Bundle

object Arguments {
  @JvmStatic
  fun fromBundle(bundle: Bundle): WritableMap {
    val values = HashMap<String, Any?>()
    for (key in bundle.keySet()) {
      @Suppress("DEPRECATION")
      values[key] = value(bundle.get(key))
    }
    return object : WritableMap {
      override fun toHashMap() = HashMap(values)
    }
  }

  private fun value(value: Any?): Any? = when (value) {
    null, is String, is Boolean -> value
    is Number -> value.toDouble()
    is Bundle -> fromBundle(value).toHashMap()
    is List<*> -> value.map(::value)
    is Array<*> -> value.map(::value)
    is IntArray -> value.map { it.toDouble() }
    is LongArray -> value.map { it.toDouble() }
    is DoubleArray -> value.toList()
    is BooleanArray -> value.toList()
    else -> throw IllegalArgumentException("Could not convert ${value.javaClass}")
  }
}
