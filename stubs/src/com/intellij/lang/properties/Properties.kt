// Stand-in of the host IDE's API.
package com.intellij.lang.properties

import com.intellij.openapi.fileTypes.FileType
import com.intellij.psi.PsiElement

object PropertiesFileType : FileType("Properties", "properties") { val INSTANCE = this }

interface IProperty {
  val name: String?
  val psiElement: PsiElement
}
