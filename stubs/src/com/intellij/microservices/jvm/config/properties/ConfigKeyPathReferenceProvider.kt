// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.microservices.jvm.config.properties

import com.intellij.microservices.jvm.config.ConfigKeyPathReference
import com.intellij.microservices.jvm.config.MetaConfigKeyReference
import com.intellij.openapi.util.TextRange
import com.intellij.psi.ElementManipulators
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.impl.beanProperties.BeanPropertyElement
import com.intellij.psi.util.PsiTypesUtil
import com.intellij.util.ProcessingContext

/**
 * For a map or indexed key: past the key's name and its map key (`.name`) or index (`[0]`), each
 * `.`-segment is a bean property of the value type, then of the property's type. Value types that
 * are not beans (JDK classes, enums) give none.
 */
class ConfigKeyPathReferenceProvider : PsiReferenceProvider() {
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
    val key = context.get(MetaConfigKeyReference.META_CONFIG_KEY)
    val range = ElementManipulators.getValueTextRange(element)
    val text = range.substring(element.text)
    var pos = key.name.length
    pos = if (text.startsWith("[", pos)) text.indexOf(']', pos) + 1 else text.indexOf('.', pos + 1).let { if (it < 0) text.length else it }
    var psiClass: PsiClass? = PsiTypesUtil.getPsiClass(key.effectiveValueElementType)?.takeUnless { it.isEnum || it.qualifiedName.orEmpty().startsWith("java.") }
    val references = ArrayList<PsiReference>()
    while (psiClass != null && pos < text.length && text[pos] == '.') {
      val end = text.indexOf('.', pos + 1).let { if (it < 0) text.length else it }
      val property = BeanPropertyElement.find(psiClass, text.substring(pos + 1, end))
      references.add(ConfigKeyPathReference(element, TextRange(pos + 1, end).shiftRight(range.startOffset), ConfigKeyPathReference.PathType.BEAN_PROPERTY, property))
      psiClass = PsiTypesUtil.getPsiClass(property?.propertyType)
      pos = end
    }
    return references.toTypedArray()
  }
}
