// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.patterns.uast

import com.intellij.patterns.ElementPattern
import com.intellij.patterns.StandardPatterns
import com.intellij.psi.PsiClass
import com.intellij.psi.impl.java.annotationAttributeOf
import com.intellij.psi.impl.java.callArgumentOf
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UInjectionHost
import org.jetbrains.uast.toUElement

/** Accepts an expression that meets all of its tests. */
open class UExpressionPattern<T : UExpression, Self>(private val tests: List<(UExpression) -> Boolean>) : ElementPattern<T> {
  override fun accepts(o: Any?, context: ProcessingContext) = o is UExpression && tests.all { it(o) }

  class Capture<T : UExpression>(tests: List<(UExpression) -> Boolean>) : UExpressionPattern<T, Capture<T>>(tests)

  private fun with(test: (UExpression) -> Boolean) = Capture<T>(tests + test)

  /** The value of attribute [param] (or an element of it) of an annotation whose qualified name [fqn] accepts. */
  private fun annotation(fqn: ElementPattern<String>, param: ElementPattern<String>) = with { e ->
    annotationAttributeOf(e.sourcePsi)?.let { (annotation, name) -> fqn.accepts(annotation.qualifiedName) && param.accepts(name) } == true
  }

  fun annotationParam(fqn: String, param: String) = annotation(StandardPatterns.string().oneOf(fqn), StandardPatterns.string().oneOf(param))
  fun annotationParam(fqn: ElementPattern<String>, param: String) = annotation(fqn, StandardPatterns.string().oneOf(param))
  fun annotationParams(fqn: String, params: ElementPattern<String>) = annotation(StandardPatterns.string().oneOf(fqn), params)
  fun annotationParams(fqns: List<String>, params: ElementPattern<String>) = annotation(StandardPatterns.string().oneOf(*fqns.toTypedArray()), params)

  /** Argument [index] of a call that [call] accepts. */
  fun callParameter(index: Int, call: ElementPattern<UCallExpression>) = with { e ->
    callArgumentOf(e.sourcePsi)?.let { (c, i) -> i == index && call.accepts(c.toUElement()) } == true
  }
}

fun injectionHostUExpression(): UExpressionPattern<UExpression, *> = UExpressionPattern.Capture<UExpression>(listOf { it is UInjectionHost })

class UCallExpressionPattern(private val tests: List<(UCallExpression) -> Boolean>) : ElementPattern<UCallExpression> {
  override fun accepts(o: Any?, context: ProcessingContext) = o is UCallExpression && tests.all { it(o) }
  fun withMethodName(name: ElementPattern<String>) = UCallExpressionPattern(tests + { name.accepts(it.methodName) })
  /** The receiver's class must be accepted by [cls]. */
  fun withReceiver(cls: ElementPattern<PsiClass>) = UCallExpressionPattern(tests + { c -> c.receiverClass.let { it != null && cls.accepts(it) } })
}

fun callExpression() = UCallExpressionPattern(emptyList())
