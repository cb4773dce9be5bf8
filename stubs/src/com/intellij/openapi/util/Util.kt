// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap

class Key<T>(private val name: String) {
  override fun toString() = name
  companion object {
    @JvmStatic fun <T> create(name: String) = Key<T>(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val data = ConcurrentHashMap<Key<*>, Any>()
  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = data[key] as T?
  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) data.remove(key) else data[key] = value
  }
}

data class TextRange(val startOffset: Int, val endOffset: Int) {
  val length: Int get() = endOffset - startOffset
  fun substring(text: String): String = text.substring(startOffset, endOffset)
  fun shiftRight(delta: Int) = TextRange(startOffset + delta, endOffset + delta)
  fun grown(delta: Int) = TextRange(startOffset, endOffset + delta)
  fun contains(range: TextRange) = startOffset <= range.startOffset && range.endOffset <= endOffset
  fun containsOffset(offset: Int) = offset in startOffset..endOffset
  override fun toString() = "($startOffset,$endOffset)"
  companion object {
    @JvmStatic fun from(start: Int, length: Int) = TextRange(start, start + length)
  }
}

class Ref<T>(private var value: T?) {
  fun get(): T? = value
  fun set(value: T?) { this.value = value }
}

object Comparing {
  @JvmStatic fun strEqual(a: String?, b: String?) = a == b
}

object Disposer {
  private val disposed = ConcurrentHashMap.newKeySet<Disposable>()
  @JvmStatic fun isDisposed(disposable: Disposable) = disposable in disposed
  @JvmStatic fun dispose(disposable: Disposable) {
    if (disposed.add(disposable)) disposable.dispose()
  }
}

interface ModificationTracker {
  val modificationCount: Long
}
