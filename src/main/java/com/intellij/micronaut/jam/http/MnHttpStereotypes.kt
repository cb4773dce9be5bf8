package com.intellij.micronaut.jam.http

import com.intellij.micronaut.jam.beans.MnStereotypeElement
import com.intellij.micronaut.jam.beans.annotatedMeta
import com.intellij.micronaut.jam.http.mapping.MnHttpMethodMapping
import com.intellij.psi.*

class MnController(psiClass: PsiClass, annotation: PsiAnnotation) : MnStereotypeElement(psiClass, annotation, "value") {
  companion object {
    @JvmField val META = annotatedMeta("io.micronaut.http.annotation.Controller", ::MnController)
  }
}

/** Its `value` (or `id`) names the service; its path is `path`. */
class MnClient(psiClass: PsiClass, annotation: PsiAnnotation) : MnStereotypeElement(psiClass, annotation, "path") {
  companion object {
    @JvmField val META = annotatedMeta("io.micronaut.http.client.annotation.Client", ::MnClient)
  }
}

/** A request mapping and the class whose handler it is. */
data class MnHttpMappingInfo(val mapping: MnHttpMethodMapping, val holder: PsiClass?)
