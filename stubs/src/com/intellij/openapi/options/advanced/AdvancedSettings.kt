// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.openapi.options.advanced

/** Advanced settings: their defaults come from plugin.xml, and a user may set them. */
object AdvancedSettings {
  private val values = HashMap<String, String>()
  @JvmStatic fun setDefault(id: String, value: String) { values.putIfAbsent(id, value) }
  @JvmStatic fun setBoolean(id: String, value: Boolean) { values[id] = value.toString() }
  @JvmStatic fun getBoolean(id: String): Boolean = values[id]?.toBoolean() ?: error("Unknown advanced setting $id")
}
