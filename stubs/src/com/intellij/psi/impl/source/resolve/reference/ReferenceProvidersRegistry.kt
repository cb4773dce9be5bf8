// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.psi.impl.source.resolve.reference

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.util.ProcessingContext

/**
 * The reference providers of each language, from the reference contributors that plugin.xml names.
 * A provider's pattern may ask for the references of the element being computed: it then gets those
 * that the providers before it gave.
 */
object ReferenceProvidersRegistry {
  private val registrars = HashMap<String, PsiReferenceRegistrar>()
  private val inProgress = ThreadLocal.withInitial { HashMap<PsiElement, MutableList<PsiReference>>() }

  @JvmStatic fun getRegistrar(language: String): PsiReferenceRegistrar = registrars.getOrPut(language) { PsiReferenceRegistrar() }

  @JvmStatic fun getReferences(element: PsiElement): Array<PsiReference> {
    val running = inProgress.get()
    running[element]?.let { return it.toTypedArray() }
    val result = ArrayList<PsiReference>()
    running[element] = result
    try {
      val registrar = registrars[element.containingFile.language] ?: return PsiReference.EMPTY_ARRAY
      for (entry in registrar.entries.sortedByDescending { it.priority }) {
        val context = ProcessingContext()
        if (entry.pattern.accepts(element, context)) result.addAll(entry.provider.getReferencesByElement(element, context))
      }
      return result.toTypedArray()
    }
    finally {
      running.remove(element)
    }
  }
}
