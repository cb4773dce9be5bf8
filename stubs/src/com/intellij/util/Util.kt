// Stand-in of the host IDE's API.
package com.intellij.util

import com.intellij.openapi.util.Key

@Suppress("UNCHECKED_CAST")
class ProcessingContext {
  private val map = HashMap<Key<*>, Any?>()
  fun <T> get(key: Key<T>) = map[key] as T
  fun <T> put(key: Key<T>, value: T) { map[key] = value }
}

fun interface Processor<T> { fun process(t: T): Boolean }
class SmartList<T> : ArrayList<T>()
class IncorrectOperationException(message: String) : RuntimeException(message)
/**
 * Does nothing here, while the platform reports an error when this is called where slow operations
 * are not allowed.
 */
object SlowOperations { fun assertSlowOperationsAreAllowed() {} }
