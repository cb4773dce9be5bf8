// Stand-in of the host IDE's API.
package com.intellij.jam.model.util

import com.intellij.jam.*
import com.intellij.psi.PsiMethod

fun <T : Any> JamService.getJamElementForMethodOrSupers(key: JamKey<T>, method: PsiMethod): T? =
  getJamElement(key, method) ?: method.findSuperMethods().firstNotNullOfOrNull { getJamElementForMethodOrSupers(key, it) }
