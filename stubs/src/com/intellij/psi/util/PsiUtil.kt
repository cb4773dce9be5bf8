// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.psi.util

import com.intellij.openapi.util.Key
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import java.util.concurrent.atomic.AtomicLong

open class SimpleModificationTracker : ModificationTracker {
  private val count = AtomicLong()
  override val modificationCount: Long get() = count.get()
  fun incModificationCount() { count.incrementAndGet() }
}

object PsiModificationTracker {
  /** Bumped by every change of any file's text. */
  @JvmField val MODIFICATION_COUNT = SimpleModificationTracker()
}

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>

  /** A value and what it depends on: it is computed anew when any of their counts changes. */
  class Result<T>(val value: T, val dependencies: List<ModificationTracker>) {
    companion object {
      @JvmStatic fun <T> create(value: T, vararg dependencies: ModificationTracker) = Result(value, dependencies.toList())
    }
  }
}

/** Keeps one value per holder and per provider class, until a count it depends on changes. */
class CachedValuesManager {
  private class Cached(val value: Any?, val dependencies: List<ModificationTracker>, val counts: List<Long>)

  fun <T> getCachedValue(holder: UserDataHolder, provider: CachedValueProvider<T>): T {
    val key = keys.getOrPut(provider.javaClass.name) { Key.create(provider.javaClass.name) }
    val cached = holder.getUserData(key)
    if (cached != null && cached.dependencies.map { it.modificationCount } == cached.counts) {
      @Suppress("UNCHECKED_CAST") return cached.value as T
    }
    val result = provider.compute()
    holder.putUserData(key, Cached(result.value, result.dependencies, result.dependencies.map { it.modificationCount }))
    return result.value
  }

  companion object {
    private val keys = HashMap<String, Key<Cached>>()
    private val instance = CachedValuesManager()
    @JvmStatic fun getManager(project: Project) = instance
  }
}

object PsiTreeUtil {
  /** Every element of [cls] in the tree under [root], the root included. */
  @JvmStatic fun <T : PsiElement> collectElementsOfType(root: PsiElement, cls: Class<T>): List<T> =
    listOfNotNull(cls.takeIf { it.isInstance(root) }?.cast(root)) + root.children.flatMap { collectElementsOfType(it, cls) }
}
