/*
 * Models Micronaut HTTP routing annotations as stereotype elements. A method mapping is built for
 * any of nine verb annotations. It takes its path from `value`, or else from `uri`, and derives
 * the verb from the annotation's simple name. Class-level and method-level URI mappings read only
 * `value`.
 */
package com.intellij.micronaut.jam.http.mapping

import com.intellij.jam.JamKey
import com.intellij.micronaut.jam.beans.MnStereotypeElement
import com.intellij.micronaut.jam.beans.annotatedMeta
import com.intellij.micronaut.jam.beans.stringValue
import com.intellij.psi.*

private const val HTTP_ANNOTATION_PACKAGE = "io.micronaut.http.annotation."
private const val CUSTOM_HTTP_METHOD = HTTP_ANNOTATION_PACKAGE + "CustomHttpMethod"
private const val URI_MAPPING = HTTP_ANNOTATION_PACKAGE + "UriMapping"

class MnHttpMethodMapping(psiMethod: PsiMethod, annotation: PsiAnnotation) : MnStereotypeElement(psiMethod, annotation, "value", "uri") {
  /** `GET`, `POST`, …, or the `method` of a `@CustomHttpMethod`. */
  val method: String?
    get() = if (annotation.qualifiedName == CUSTOM_HTTP_METHOD) annotation.stringValue("method")
            else annotation.qualifiedName?.substringAfterLast('.')?.uppercase()

  companion object {
    // One JAM key covers all the verb annotations; each meta matches a PsiMethod that carries its
    // annotation.
    @JvmField val HTTP_METHOD_JAM_KEY = JamKey(*listOf("Get", "Post", "Put", "Patch", "Delete", "Head", "Options", "Trace", "CustomHttpMethod")
      .map { annotatedMeta(HTTP_ANNOTATION_PACKAGE + it, ::MnHttpMethodMapping) }.toTypedArray())
  }
}

class MnClassUriMapping(psiClass: PsiClass, annotation: PsiAnnotation) : MnStereotypeElement(psiClass, annotation, "value") {
  companion object {
    @JvmField val META = annotatedMeta(URI_MAPPING, ::MnClassUriMapping)
  }
}

class MnMethodUriMapping(psiMethod: PsiMethod, annotation: PsiAnnotation) : MnStereotypeElement(psiMethod, annotation, "value") {
  companion object {
    @JvmField val META = annotatedMeta(URI_MAPPING, ::MnMethodUriMapping)
  }
}
