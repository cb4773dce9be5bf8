// Stand-in of the host IDE's API.
package com.intellij.patterns.uast

import com.intellij.patterns.ElementPattern
import com.intellij.patterns.StandardPatterns.string
import com.intellij.psi.PsiClass
import com.intellij.psi.impl.java.JCall
import com.intellij.psi.impl.java.annotationAttributeOf
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.*

/** Accepts an expression that meets all of its tests. */
class UExpressionPattern<T : UExpression, Self>(private val tests: List<(UExpression) -> Boolean>) : ElementPattern<T> {
  override fun accepts(o: Any?, context: ProcessingContext) = o is UExpression && tests.all { it(o) }

  /** A value (or an element of it) of an annotation attribute whose annotation's qualified name is [fqn]. */
  private fun annotation(fqn: ElementPattern<String>, param: ElementPattern<String>) = UExpressionPattern<T, Self>(tests + { e ->
    annotationAttributeOf(e.sourcePsi)?.let { (annotation, name) -> fqn.accepts(annotation.qualifiedName) && param.accepts(name) } == true
  })

  fun annotationParam(fqn: String, param: String) = annotation(string().oneOf(fqn), string().oneOf(param))
  fun annotationParam(fqn: ElementPattern<String>, param: String) = annotation(fqn, string().oneOf(param))
  fun annotationParams(fqn: String, params: ElementPattern<String>) = annotation(string().oneOf(fqn), params)
  fun annotationParams(fqns: List<String>, params: ElementPattern<String>) = annotation(string().oneOf(*fqns.toTypedArray()), params)

  fun callParameter(index: Int, call: ElementPattern<UCallExpression>) = UExpressionPattern<T, Self>(tests + { e ->
    (e.sourcePsi.parent as? JCall)?.let { it.arguments.indexOf(e.sourcePsi) == index && call.accepts(it.toUElement()) } == true
  })
}

fun injectionHostUExpression() = UExpressionPattern<UExpression, Any>(listOf { it is UInjectionHost })

class UCallExpressionPattern(private val tests: List<(JCall) -> Boolean>) : ElementPattern<UCallExpression> {
  override fun accepts(o: Any?, context: ProcessingContext) = o is UCallExpression && tests.all { it(o.sourcePsi) }
  fun withMethodName(name: ElementPattern<String>) = UCallExpressionPattern(tests + { name.accepts(it.methodName) })
  fun withReceiver(cls: ElementPattern<PsiClass>) = UCallExpressionPattern(tests + { c -> c.receiverClass?.let { cls.accepts(it) } == true })
}

fun callExpression() = UCallExpressionPattern(emptyList())
