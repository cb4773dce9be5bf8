// Stand-in of the host IDE's API.
package com.intellij.openapi.extensions

class ExtensionPointName<T : Any>(private val name: String) {
  /**
   * A name that nobody registered gives an empty list in this stub, whereas the IDE throws for an
   * unknown extension point.
   */
  @Suppress("UNCHECKED_CAST")
  val extensionList get() = registry[name].orEmpty() as List<T>
  companion object {
    val registry = HashMap<String, MutableList<Any>>()
    fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
  }
}
