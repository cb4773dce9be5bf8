// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.psi

import com.intellij.patterns.ElementPattern
import com.intellij.patterns.PatternCondition
import com.intellij.patterns.PlatformPatterns
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.toUElement

abstract class UastReferenceProvider {
  abstract fun getReferencesByElement(element: UElement, context: ProcessingContext): Array<PsiReference>
}

fun uastInjectionHostReferenceProvider(provider: (UExpression, PsiLanguageInjectionHost) -> Array<PsiReference>) =
  object : UastReferenceProvider() {
    override fun getReferencesByElement(element: UElement, context: ProcessingContext) =
      (element.sourcePsi as? PsiLanguageInjectionHost)?.let { provider(element as UExpression, it) } ?: PsiReference.EMPTY_ARRAY
  }

/** Registers [provider] for the elements whose UElement [pattern] accepts. */
fun PsiReferenceRegistrar.registerUastReferenceProvider(pattern: ElementPattern<out UElement>, provider: UastReferenceProvider,
                                                        priority: Double = PsiReferenceRegistrar.DEFAULT_PRIORITY) =
  registerReferenceProvider(PlatformPatterns.psiElement(PsiElement::class.java).with(object : PatternCondition<PsiElement>("uast") {
    override fun accepts(t: PsiElement, context: ProcessingContext) = t.toUElement()?.let { pattern.accepts(it, context) } == true
  }), object : PsiReferenceProvider() {
    override fun getReferencesByElement(element: PsiElement, context: ProcessingContext) = provider.getReferencesByElement(element.toUElement()!!, context)
  }, priority)
