package com.intellij.micronaut.jam.beans

import com.intellij.jam.JamMeta
import com.intellij.microservices.url.UrlSpecialSegmentMarker
import com.intellij.psi.*

object MnBeansConstants {
  /** `${key}` or `${key:default}` */
  @JvmField val MN_PLACEHOLDER_BRACES = UrlSpecialSegmentMarker("\${", "}")
}

/** A class or method that carries a Micronaut annotation; its path is the first of [pathAttributes] given as a string. */
abstract class MnStereotypeElement(val psiElement: PsiElement, protected val annotation: PsiAnnotation, private vararg val pathAttributes: String) {
  val project get() = psiElement.project
  val resourceValue get() = pathAttributes.firstNotNullOfOrNull { annotation.stringValue(it) }
}

fun PsiAnnotation.stringValue(name: String) = (findAttributeValue(name) as? PsiLiteralExpression)?.value as? String

/** A meta that makes an element with [factory] from a [T] carrying the annotation [fqn]. */
inline fun <reified T : PsiModifierListOwner, E : Any> annotatedMeta(fqn: String, crossinline factory: (T, PsiAnnotation) -> E) =
  JamMeta { psi -> (psi as? T)?.getAnnotation(fqn)?.let { factory(psi, it) } }
