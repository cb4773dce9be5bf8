// Stand-in of the host IDE's API.
package com.intellij.microservices.jvm.config.properties

import com.intellij.microservices.jvm.config.ConfigKeyPathReference
import com.intellij.microservices.jvm.config.MetaConfigKeyReference
import com.intellij.openapi.util.TextRange
import com.intellij.psi.*
import com.intellij.psi.impl.beanProperties.BeanPropertyElement
import com.intellij.psi.util.PsiTypesUtil
import com.intellij.util.ProcessingContext

/** Past a map or indexed key's name and map key or `[index]`, each `.`-segment is a bean property of the value type, then of the last property's type. */
class ConfigKeyPathReferenceProvider : PsiReferenceProvider() {
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
    val key = context.get(MetaConfigKeyReference.META_CONFIG_KEY)
    val range = ElementManipulators.getValueTextRange(element)
    val text = range.substring(element.text)
    fun segmentEnd(from: Int) = text.indexOf('.', from + 1).let { if (it < 0) text.length else it }
    val name = key.name.length
    var pos = if (text.startsWith("[", name)) text.indexOf(']', name) + 1 else segmentEnd(name)
    var psiClass: PsiClass? = PsiTypesUtil.getPsiClass(key.effectiveValueElementType)?.takeUnless { it.isEnum || it.qualifiedName.orEmpty().startsWith("java.") }
    val references = ArrayList<PsiReference>()
    while (psiClass != null && pos < text.length && text[pos] == '.') {
      val end = segmentEnd(pos)
      val property = BeanPropertyElement.find(psiClass, text.substring(pos + 1, end))
      references.add(ConfigKeyPathReference(element, TextRange(pos + 1, end).shiftRight(range.startOffset), ConfigKeyPathReference.PathType.BEAN_PROPERTY, property))
      psiClass = PsiTypesUtil.getPsiClass(property?.propertyType)
      pos = end
    }
    return references.toTypedArray()
  }
}
