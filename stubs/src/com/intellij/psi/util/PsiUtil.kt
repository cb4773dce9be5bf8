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

object PsiModificationTracker { val MODIFICATION_COUNT = SimpleModificationTracker() }

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>
  class Result<T>(val value: T, private vararg val dependencies: ModificationTracker) {
    fun counts() = dependencies.map { it.modificationCount }
    companion object { fun <T> create(value: T, vararg dependencies: ModificationTracker) = Result(value, *dependencies) }
  }
}

object CachedValuesManager {
  private val keys = HashMap<String, Key<kotlin.Pair<CachedValueProvider.Result<*>, List<Long>>>>()
  fun getManager(project: Project) = this

  @Suppress("UNCHECKED_CAST")
  fun <T> getCachedValue(holder: UserDataHolder, provider: CachedValueProvider<T>): T {
    val key = keys.getOrPut(provider.javaClass.name) { Key.create(provider.javaClass.name) }
    val cached = holder.getUserData(key)?.takeIf { (result, counts) -> result.counts() == counts } ?: provider.compute().let { it to it.counts() }.also { holder.putUserData(key, it) }
    return cached.first.value as T
  }
}

object PsiTreeUtil {
  fun <T : PsiElement> collectElementsOfType(root: PsiElement, cls: Class<T>): List<T> =
    listOfNotNull(cls.takeIf { it.isInstance(root) }?.cast(root)) + root.children.flatMap { collectElementsOfType(it, cls) }
}

object PsiTypesUtil { fun getPsiClass(type: PsiType?) = (type as? PsiClassType)?.resolve() }
