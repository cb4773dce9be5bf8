// Stand-in of the host IDE's API.
package com.intellij.lang.properties.psi

import com.intellij.lang.properties.IProperty
import com.intellij.psi.PsiFile

interface PropertiesFile : PsiFile {
  val properties: List<IProperty>
  fun findPropertyByKey(key: String) = properties.firstOrNull { it.name == key }
}
