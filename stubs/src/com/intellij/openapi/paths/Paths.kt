// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.openapi.paths

import com.intellij.psi.PsiElement

object WebReference {
  /** An element whose own text may hold a web link: one with no children. */
  @JvmStatic fun isWebReferenceWorthy(element: PsiElement) = element.children.isEmpty()
}

object GlobalPathReferenceProvider {
  private val URL = Regex("^(https?|ftp|file)://.+")
  @JvmStatic fun isWebReferenceUrl(text: String) = URL.matches(text)
}
