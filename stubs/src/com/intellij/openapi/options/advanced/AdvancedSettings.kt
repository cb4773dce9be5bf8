// Stand-in of the host IDE's API.
package com.intellij.openapi.options.advanced

object AdvancedSettings {
  private val values = HashMap<String, String>()
  fun setDefault(id: String, value: String) { values.putIfAbsent(id, value) }
  fun setBoolean(id: String, value: Boolean) { values[id] = value.toString() }
  fun getBoolean(id: String) = values[id]?.toBoolean() ?: error("Unknown advanced setting $id")
}
