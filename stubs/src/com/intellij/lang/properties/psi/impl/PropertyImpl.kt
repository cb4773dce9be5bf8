// Stand-in of the host IDE's API.
package com.intellij.lang.properties.psi.impl

import com.intellij.lang.properties.*
import com.intellij.lang.properties.psi.PropertiesFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*

// One property a line: `key=value`, `key: value` or `key value`.
class PropertiesFileImpl(project: Project, file: VirtualFile?, text: String) :
  PsiFileBase(project, file, text, PropertiesFileType, "Properties"), PropertiesFile {
  override val properties by lazy {
    // Each value ends at its line end, so backslash continuation lines are not joined as the
    // properties format and the platform do.
    Regex("""^\s*(?=[^#!\s])((?:\\.|[^=:\s\\])*)[ \t]*[=:]?[ \t]*(.*)""", RegexOption.MULTILINE).findAll(text).map { match ->
      val (key, value) = match.groups.drop(1).map { TextRange(it!!.range.first, it.range.last + 1) }
      PropertyImpl(this, key, value)
    }.toList()
  }
  override val children get() = properties
  override fun create(text: String) = PropertiesFileImpl(project, virtualFile, text)
}

class PropertyImpl(parent: PropertiesFileImpl, key: TextRange, value: TextRange) : PsiElementBase(parent), IProperty {
  override val textRange = TextRange(key.startOffset, value.endOffset)
  override val children = listOfNotNull(PropertyKeyImpl(this, key), PropertyValueImpl(this, value).takeIf { value.length > 0 })
  override val name get() = children[0].text
  val value get() = children.getOrNull(1)?.text ?: ""
  override val psiElement get() = this
}

class PropertyKeyImpl(parent: PropertyImpl, override val textRange: TextRange) : PsiElementBase(parent)
class PropertyValueImpl(parent: PropertyImpl, override val textRange: TextRange) : PsiElementBase(parent)
