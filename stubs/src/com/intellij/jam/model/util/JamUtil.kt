// Stand-in of the host IDE's API.
package com.intellij.jam.model.util

import com.intellij.jam.JamKey
import com.intellij.jam.JamService
import com.intellij.psi.PsiMethod

/** The element of [key] on [method], else on the nearest super method that has one. */
fun <T : Any> JamService.getJamElementForMethodOrSupers(key: JamKey<T>, method: PsiMethod): T? =
  getJamElement(key, method) ?: method.findSuperMethods().firstNotNullOfOrNull { getJamElementForMethodOrSupers(key, it) }
