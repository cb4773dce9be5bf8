// Stand-in of the host IDE's API.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap

class Key<T>(private val name: String) { override fun toString() = name; companion object { fun <T> create(name: String) = Key<T>(name) } }

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

@Suppress("UNCHECKED_CAST")
open class UserDataHolderBase : UserDataHolder {
  private val data = ConcurrentHashMap<Key<*>, Any>()
  override fun <T> getUserData(key: Key<T>) = data[key] as T?
  override fun <T> putUserData(key: Key<T>, value: T?) { if (value == null) data.remove(key) else data[key] = value }
}

/**
 * No check here that start is at most end; the platform's constructor asserts it.
 */
data class TextRange(val startOffset: Int, val endOffset: Int) {
  val length get() = endOffset - startOffset
  fun substring(text: String) = text.substring(startOffset, endOffset)
  fun shiftRight(delta: Int) = TextRange(startOffset + delta, endOffset + delta)
  fun grown(delta: Int) = TextRange(startOffset, endOffset + delta)
  fun contains(range: TextRange) = startOffset <= range.startOffset && range.endOffset <= endOffset
  fun containsOffset(offset: Int) = offset in startOffset..endOffset
  override fun toString() = "($startOffset,$endOffset)"
  companion object { fun from(start: Int, length: Int) = TextRange(start, start + length) }
}

class Ref<T>(private var value: T?) { fun get() = value; fun set(value: T?) { this.value = value } }

class Pair<A, B>(val first: A, val second: B) {
  companion object {
    fun <A, B> create(first: A, second: B) = Pair(first, second)
    fun <A, B> pair(first: A, second: B) = Pair(first, second)
  }
}

fun interface Condition<T> { fun value(t: T): Boolean }
fun interface ThrowableComputable<T, E : Throwable> { fun compute(): T }
object Comparing { fun strEqual(a: String?, b: String?) = a == b }
interface ModificationTracker { val modificationCount: Long }

/**
 * No parent-child tree here: dispose runs only the given object, while the platform also disposes
 * its registered children first.
 */
object Disposer {
  private val disposed = ConcurrentHashMap.newKeySet<Disposable>()
  fun isDisposed(disposable: Disposable) = disposable in disposed
  fun dispose(disposable: Disposable) { if (disposed.add(disposable)) disposable.dispose() }
}
