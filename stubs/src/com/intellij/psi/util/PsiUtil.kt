// Stand-in of the host IDE's API.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.*
import com.intellij.psi.*
import java.util.concurrent.atomic.AtomicLong

open class SimpleModificationTracker : ModificationTracker {
  private val count = AtomicLong()
  override val modificationCount get() = count.get()
  fun incModificationCount() { count.incrementAndGet() }
}

object PsiModificationTracker {
  /** Bumped by every change of any file's text. */
  val MODIFICATION_COUNT = SimpleModificationTracker()
}

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>

  /** A value and what it depends on: it is computed anew when any of their counts changes. */
  class Result<T>(val value: T, val dependencies: List<ModificationTracker>) {
    companion object {
      fun <T> create(value: T, vararg dependencies: ModificationTracker) = Result(value, dependencies.toList())
    }
  }
}

class CachedValuesManager {
  private class Cached(val value: Any?, val dependencies: List<ModificationTracker>, val counts: List<Long>)

  @Suppress("UNCHECKED_CAST")
  fun <T> getCachedValue(holder: UserDataHolder, provider: CachedValueProvider<T>): T {
    val key = keys.getOrPut(provider.javaClass.name) { Key.create(provider.javaClass.name) }
    val cached = holder.getUserData(key)
    if (cached != null && cached.dependencies.map { it.modificationCount } == cached.counts) return cached.value as T
    val result = provider.compute()
    holder.putUserData(key, Cached(result.value, result.dependencies, result.dependencies.map { it.modificationCount }))
    return result.value
  }

  companion object {
    private val keys = HashMap<String, Key<Cached>>()
    private val instance = CachedValuesManager()
    fun getManager(project: Project) = instance
  }
}

object PsiTreeUtil {
  fun <T : PsiElement> collectElementsOfType(root: PsiElement, cls: Class<T>): List<T> =
    listOfNotNull(cls.takeIf { it.isInstance(root) }?.cast(root)) + root.children.flatMap { collectElementsOfType(it, cls) }
}

object PsiTypesUtil {
  fun getPsiClass(type: PsiType?): PsiClass? = (type as? PsiClassType)?.resolve()
}
