package com.intellij.micronaut.config.properties

import com.intellij.lang.properties.psi.impl.PropertyImpl
import com.intellij.micronaut.config.findMetaConfigKey
import com.intellij.micronaut.config.hints.MnHintReferencesProvider
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.ElementManipulators
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.util.ProcessingContext

/** The value references that [MnHintReferencesProvider] gives for the key of the value's property; none for an unknown key. */
internal class MnPropertiesValueReferenceProvider : PsiReferenceProvider() {
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
    val property = element.parent as? PropertyImpl ?: return PsiReference.EMPTY_ARRAY
    val module = ModuleUtilCore.findModuleForPsiElement(element) ?: return PsiReference.EMPTY_ARRAY
    val key = findMetaConfigKey(module, property.name) ?: return PsiReference.EMPTY_ARRAY
    return MnHintReferencesProvider.getInstance().getValueReferences(
      key, MnPropertiesUtils.getPropertyKey(property), element, listOf(ElementManipulators.getValueTextRange(element)), context)
  }
}
