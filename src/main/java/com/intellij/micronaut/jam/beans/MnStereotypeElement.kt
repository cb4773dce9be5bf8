package com.intellij.micronaut.jam.beans

import com.intellij.jam.JamMeta
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLiteralExpression
import com.intellij.psi.PsiModifierListOwner

/**
 * A class or method that carries a Micronaut annotation; [resourceValue] is the path the annotation gives.
 */
abstract class MnStereotypeElement(val psiElement: PsiElement, protected val annotation: PsiAnnotation) {
  val project: Project
    get() = psiElement.project

  abstract val resourceValue: String?
}

/** The string given for attribute [name], or null when it is not given as a string literal. */
fun PsiAnnotation.stringValue(name: String): String? = (findAttributeValue(name) as? PsiLiteralExpression)?.value as? String

/** A meta that makes an element with [factory] from a [T] carrying the annotation [fqn]. */
inline fun <reified T : PsiModifierListOwner, E : Any> annotatedMeta(fqn: String, crossinline factory: (T, PsiAnnotation) -> E) =
  JamMeta { psi -> (psi as? T)?.getAnnotation(fqn)?.let { factory(psi, it) } }
