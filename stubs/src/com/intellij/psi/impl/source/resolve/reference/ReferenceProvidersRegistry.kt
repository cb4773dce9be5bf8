// Stand-in of the host IDE's API.
package com.intellij.psi.impl.source.resolve.reference

import com.intellij.psi.*
import com.intellij.util.ProcessingContext

object ReferenceProvidersRegistry {
  private val registrars = HashMap<String, PsiReferenceRegistrar>()
  /** A pattern that asks for the references of the element being computed gets those given so far. */
  private val inProgress = ThreadLocal.withInitial { HashMap<PsiElement, MutableList<PsiReference>>() }

  fun getRegistrar(language: String) = registrars.getOrPut(language) { PsiReferenceRegistrar() }

  fun getReferences(element: PsiElement): Array<PsiReference> {
    val running = inProgress.get()
    running[element]?.let { return it.toTypedArray() }
    val result = ArrayList<PsiReference>()
    running[element] = result
    try {
      for (entry in registrars[element.containingFile.language]?.entries.orEmpty()) {
        val context = ProcessingContext()
        if (entry.pattern.accepts(element, context)) result.addAll(entry.provider.getReferencesByElement(element, context))
      }
      return result.toTypedArray()
    } finally { running.remove(element) }
  }
}
