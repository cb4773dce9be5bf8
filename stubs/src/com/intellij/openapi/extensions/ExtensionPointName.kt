// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.openapi.extensions

/** An extension point; its extensions are the plugin.xml entries under its name, made by class name. */
class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = (registry[name] ?: emptyList<Any>()) as List<T>

  companion object {
    val registry = HashMap<String, MutableList<Any>>()
    @JvmStatic fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
  }
}
