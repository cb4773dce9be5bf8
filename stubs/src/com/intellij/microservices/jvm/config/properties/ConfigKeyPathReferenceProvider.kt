// Stand-in of the host IDE's API.
package com.intellij.microservices.jvm.config.properties

import com.intellij.microservices.jvm.config.*
import com.intellij.openapi.util.TextRange
import com.intellij.psi.*
import com.intellij.psi.impl.beanProperties.BeanPropertyElement
import com.intellij.psi.util.PsiTypesUtil
import com.intellij.util.ProcessingContext

// Past the map key or `[index]`, each `.`-segment is a bean property.
class ConfigKeyPathReferenceProvider : PsiReferenceProvider() {
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
    val key = context.get(MetaConfigKeyReference.META_CONFIG_KEY)
    val range = ElementManipulators.getValueTextRange(element)
    val text = range.substring(element.text)
    fun segmentEnd(from: Int) = text.indexOf('.', from + 1).takeIf { it >= 0 } ?: text.length
    val name = key.name.length
    var pos = if (text.startsWith("[", name)) text.indexOf(']', name) + 1 else segmentEnd(name)
    var psiClass = PsiTypesUtil.getPsiClass(key.effectiveValueElementType)?.takeUnless { it.isEnum || it.qualifiedName.orEmpty().startsWith("java.") }
    val references = ArrayList<PsiReference>()
    while (psiClass != null && text.startsWith(".", pos)) {
      val end = segmentEnd(pos)
      val property = BeanPropertyElement.find(psiClass, text.substring(pos + 1, end))
      references.add(ConfigKeyPathReference(element, TextRange(pos + 1, end).shiftRight(range.startOffset), property))
      psiClass = PsiTypesUtil.getPsiClass(property?.propertyType)
      pos = end
    }
    return references.toTypedArray()
  }
}
