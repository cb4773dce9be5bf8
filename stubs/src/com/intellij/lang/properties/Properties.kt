// Stand-in of the host IDE's API.
package com.intellij.lang.properties

import com.intellij.openapi.fileTypes.FileType
import com.intellij.psi.PsiElement

class PropertiesFileType private constructor() : FileType("Properties", "properties") {
  companion object { val INSTANCE = PropertiesFileType() }
}

interface IProperty {
  val name: String?
  val key: String?
  val psiElement: PsiElement
}
