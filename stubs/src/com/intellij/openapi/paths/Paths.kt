// Stand-in of the host IDE's API.
package com.intellij.openapi.paths

import com.intellij.psi.PsiElement

object WebReference { fun isWebReferenceWorthy(element: PsiElement) = element.children.isEmpty() }

object GlobalPathReferenceProvider { fun isWebReferenceUrl(text: String) = Regex("(https?|ftp|file)://.+").matches(text) }
