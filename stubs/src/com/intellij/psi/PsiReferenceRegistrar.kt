// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.psi

import com.intellij.patterns.ElementPattern

class PsiReferenceRegistrar {
  class Entry(val pattern: ElementPattern<*>, val provider: PsiReferenceProvider, val priority: Double)

  val entries = ArrayList<Entry>()

  fun registerReferenceProvider(pattern: ElementPattern<out PsiElement>, provider: PsiReferenceProvider,
                                priority: Double = DEFAULT_PRIORITY) {
    entries.add(Entry(pattern, provider, priority))
  }

  companion object {
    const val DEFAULT_PRIORITY = 0.0
  }
}
