// Stand-in of the host IDE's API.
package com.intellij.patterns

import com.intellij.psi.*
import com.intellij.util.ProcessingContext

interface ElementPattern<T> {
  fun accepts(o: Any?, context: ProcessingContext): Boolean
  fun accepts(o: Any?) = accepts(o, ProcessingContext())
}

abstract class PatternCondition<T>(val debugName: String?) {
  abstract fun accepts(t: T, context: ProcessingContext): Boolean
}

private fun <T> condition(name: String, test: (T) -> Boolean) = object : PatternCondition<T>(name) {
  override fun accepts(t: T, context: ProcessingContext) = test(t)
}

open class ObjectPattern<T : Any>(private val cls: Class<T>, private val conditions: List<PatternCondition<in T>>) : ElementPattern<T> {
  override fun accepts(o: Any?, context: ProcessingContext) = cls.isInstance(o) && conditions.all { it.accepts(cls.cast(o), context) }
  protected fun plus(condition: PatternCondition<in T>) = conditions + condition
}

class PsiElementPattern {
  class Capture<T : PsiElement>(private val cls: Class<T>, conditions: List<PatternCondition<in T>>) : ObjectPattern<T>(cls, conditions) {
    fun with(condition: PatternCondition<in T>) = Capture(cls, plus(condition))
  }
}

object PlatformPatterns {
  fun <T : PsiElement> psiElement(cls: Class<T>) = PsiElementPattern.Capture(cls, emptyList())
}

class StringPattern(conditions: List<PatternCondition<in String>>) : ObjectPattern<String>(String::class.java, conditions) {
  fun oneOf(vararg values: String) = StringPattern(plus(condition("oneOf") { it in values }))
}

object StandardPatterns {
  fun string() = StringPattern(emptyList())

  fun <T> or(vararg patterns: ElementPattern<out T>) = object : ElementPattern<T> {
    override fun accepts(o: Any?, context: ProcessingContext) = patterns.any { it.accepts(o, context) }
  }
}

class PsiClassPattern(conditions: List<PatternCondition<in PsiClass>>) : ObjectPattern<PsiClass>(PsiClass::class.java, conditions) {
  fun inheritorOf(strict: Boolean, fqn: String) =
    PsiClassPattern(plus(condition("inheritorOf") { !strict && it.qualifiedName == fqn || it.isInheritor(fqn) }))
}

object PsiJavaPatterns {
  fun string() = StandardPatterns.string()
  fun psiClass() = PsiClassPattern(emptyList())
}
