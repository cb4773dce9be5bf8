package com.intellij.micronaut.config.properties

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceProvider
import com.intellij.util.ProcessingContext

internal class MnPropertiesKeyReferenceProvider : PsiReferenceProvider() {
  override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> =
    arrayOf(MnPropertyKeyMetaConfigKeyReference(element))
}
