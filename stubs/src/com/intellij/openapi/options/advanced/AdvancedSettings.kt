// Stand-in of the host IDE's API.
package com.intellij.openapi.options.advanced

object AdvancedSettings {
  private val values = HashMap<String, Boolean>()
  fun setDefault(id: String, value: String) { values.putIfAbsent(id, value.toBoolean()) }
  /**
   * Any id is stored here, while the IDE rejects an id that no plugin registered as an advanced
   * setting.
   */
  fun setBoolean(id: String, value: Boolean) { values[id] = value }
  fun getBoolean(id: String) = values.getValue(id)
}
