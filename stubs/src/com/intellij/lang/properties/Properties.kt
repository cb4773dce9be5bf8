// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.lang.properties

import com.intellij.openapi.fileTypes.FileType
import com.intellij.psi.PsiElement

class PropertiesFileType private constructor() : FileType("Properties", "properties") {
  companion object {
    @JvmField val INSTANCE = PropertiesFileType()
  }
}

interface IProperty {
  val name: String?
  val key: String?
  val value: String?
  val psiElement: PsiElement
}
