// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.psi.util

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiType

object PsiTypesUtil {
  @JvmStatic fun getPsiClass(type: PsiType?): PsiClass? = (type as? PsiClassType)?.resolve()
}
