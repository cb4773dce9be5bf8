// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.lang.properties.psi.impl

import com.intellij.lang.properties.IProperty
import com.intellij.lang.properties.PropertiesFileType
import com.intellij.lang.properties.psi.PropertiesFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementBase
import com.intellij.psi.PsiFileBase

/** A properties file, one property a line: `key=value`, `key: value` or `key value`; `#` and `!` start comments. */
class PropertiesFileImpl(project: Project, file: VirtualFile?, text: String) :
  PsiFileBase(project, file, text, PropertiesFileType.INSTANCE, "Properties"), PropertiesFile {
  override val properties: List<PropertyImpl> by lazy {
    var start = 0
    text.split('\n').mapNotNull { line ->
      val lineStart = start
      start += line.length + 1
      val content = line.trimEnd('\r')
      val keyStart = content.indexOfFirst { !it.isWhitespace() }
      if (keyStart < 0 || content[keyStart] == '#' || content[keyStart] == '!') return@mapNotNull null
      var keyEnd = keyStart
      while (keyEnd < content.length && content[keyEnd] !in "=: \t") keyEnd += if (content[keyEnd] == '\\') 2 else 1
      keyEnd = minOf(keyEnd, content.length)
      var valueStart = keyEnd
      while (valueStart < content.length && content[valueStart] in " \t") valueStart++
      if (valueStart < content.length && content[valueStart] in "=:") valueStart++
      while (valueStart < content.length && content[valueStart] in " \t") valueStart++
      PropertyImpl(this, lineStart, TextRange(keyStart, keyEnd), TextRange(valueStart, content.length))
    }
  }
  override val children: List<PsiElement> get() = properties
  override fun create(text: String) = PropertiesFileImpl(project, virtualFile, text)
}

class PropertyImpl(parent: PropertiesFileImpl, lineStart: Int, key: TextRange, value: TextRange) : PsiElementBase(parent), IProperty {
  override val textRange = TextRange(lineStart + key.startOffset, lineStart + value.endOffset)
  private val keyElement = PropertyKeyImpl(this, key.shiftRight(lineStart))
  private val valueElement = PropertyValueImpl(this, value.shiftRight(lineStart)).takeIf { value.length > 0 }
  override val children: List<PsiElement> = listOfNotNull(keyElement, valueElement)
  override val name: String get() = keyElement.text
  override val key: String get() = name
  override val value: String get() = valueElement?.text ?: ""
  override val psiElement: PsiElement get() = this
}

class PropertyKeyImpl(parent: PropertyImpl, override val textRange: TextRange) : PsiElementBase(parent)

class PropertyValueImpl(parent: PropertyImpl, override val textRange: TextRange) : PsiElementBase(parent)
