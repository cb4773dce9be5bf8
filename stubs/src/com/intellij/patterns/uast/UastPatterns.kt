// Stand-in of the host IDE's API.
package com.intellij.patterns.uast

import com.intellij.patterns.ElementPattern
import com.intellij.patterns.StandardPatterns.string
import com.intellij.psi.*
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.*

class UExpressionPattern<T : UExpression, Self>(private val tests: List<(UExpression) -> Boolean>) : ElementPattern<T> {
  override fun accepts(o: Any?, context: ProcessingContext) = o is UExpression && tests.all { it(o) }

  private fun annotation(fqn: ElementPattern<String>, param: ElementPattern<String>) = UExpressionPattern<T, Self>(tests + { e ->
    annotationAttributeOf(e.sourcePsi)?.let { (annotation, name) -> fqn.accepts(annotation.qualifiedName) && param.accepts(name) } == true
  })

  fun annotationParam(fqn: String, param: String) = annotationParam(string().oneOf(fqn), param)
  fun annotationParam(fqn: ElementPattern<String>, param: String) = annotation(fqn, string().oneOf(param))
  fun annotationParams(fqn: String, params: ElementPattern<String>) = annotationParams(listOf(fqn), params)
  fun annotationParams(fqns: List<String>, params: ElementPattern<String>) = annotation(string().oneOf(*fqns.toTypedArray()), params)

  fun callParameter(index: Int, call: ElementPattern<UCallExpression>) = UExpressionPattern<T, Self>(tests + { e ->
    (e.sourcePsi.parent as? JCall)?.let { it.arguments.indexOf(e.sourcePsi) == index && call.accepts(it.toUElement()) } == true
  })
}

fun injectionHostUExpression() = UExpressionPattern<UExpression, Any>(listOf { it is UInjectionHost })

class UCallExpressionPattern(private val tests: List<(JCall) -> Boolean>) : ElementPattern<UCallExpression> {
  override fun accepts(o: Any?, context: ProcessingContext) = o is UCallExpression && tests.all { it(o.call) }
  fun withMethodName(name: ElementPattern<String>) = UCallExpressionPattern(tests + { name.accepts(it.methodName) })
  fun withReceiver(cls: ElementPattern<PsiClass>) = UCallExpressionPattern(tests + { cls.accepts(it.receiverClass) })
}

fun callExpression() = UCallExpressionPattern(emptyList())
