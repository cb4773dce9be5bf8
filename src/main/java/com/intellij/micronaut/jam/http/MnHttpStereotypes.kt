package com.intellij.micronaut.jam.http

import com.intellij.micronaut.jam.beans.MnStereotypeElement
import com.intellij.micronaut.jam.beans.annotatedMeta
import com.intellij.micronaut.jam.beans.stringValue
import com.intellij.micronaut.jam.http.mapping.MnHttpMethodMapping
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiClass

/** A class annotated `@Controller`; its path is the annotation's `value`. */
class MnController(psiClass: PsiClass, annotation: PsiAnnotation) : MnStereotypeElement(psiClass, annotation) {
  override val resourceValue: String?
    get() = annotation.stringValue("value")

  companion object {
    @JvmField
    val META = annotatedMeta("io.micronaut.http.annotation.Controller", ::MnController)
  }
}

/** A class annotated `@Client`; its `value` (or `id`) names the service, its `path` is the path. */
class MnClient(psiClass: PsiClass, annotation: PsiAnnotation) : MnStereotypeElement(psiClass, annotation) {
  override val resourceValue: String?
    get() = annotation.stringValue("path")

  companion object {
    @JvmField
    val META = annotatedMeta("io.micronaut.http.client.annotation.Client", ::MnClient)
  }
}

/** A request mapping and the class whose handler it is. */
data class MnHttpMappingInfo(val mapping: MnHttpMethodMapping, val holder: PsiClass?)
