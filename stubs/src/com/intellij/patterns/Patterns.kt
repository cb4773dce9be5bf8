// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.patterns

import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

interface ElementPattern<T> {
  fun accepts(o: Any?, context: ProcessingContext): Boolean
  fun accepts(o: Any?): Boolean = accepts(o, ProcessingContext())
}

abstract class PatternCondition<T>(val debugName: String?) {
  abstract fun accepts(t: T, context: ProcessingContext): Boolean
}

/** Accepts an instance of its class that meets all of its conditions. */
open class ObjectPattern<T : Any>(private val cls: Class<T>, private val conditions: List<PatternCondition<in T>>) : ElementPattern<T> {
  override fun accepts(o: Any?, context: ProcessingContext): Boolean =
    cls.isInstance(o) && conditions.all { it.accepts(cls.cast(o), context) }

  protected fun plus(condition: PatternCondition<in T>) = conditions + condition
}

class PsiElementPattern {
  class Capture<T : PsiElement>(private val cls: Class<T>, conditions: List<PatternCondition<in T>>) : ObjectPattern<T>(cls, conditions) {
    fun with(condition: PatternCondition<in T>) = Capture(cls, plus(condition))
  }
}

object PlatformPatterns {
  @JvmStatic fun <T : PsiElement> psiElement(cls: Class<T>) = PsiElementPattern.Capture(cls, emptyList())
}

class StringPattern(conditions: List<PatternCondition<in String>>) : ObjectPattern<String>(String::class.java, conditions) {
  fun oneOf(vararg values: String): StringPattern = StringPattern(plus(object : PatternCondition<String>("oneOf") {
    override fun accepts(t: String, context: ProcessingContext) = t in values
  }))
}

object StandardPatterns {
  @JvmStatic fun string() = StringPattern(emptyList())

  @JvmStatic fun <T> or(vararg patterns: ElementPattern<out T>): ElementPattern<T> = object : ElementPattern<T> {
    override fun accepts(o: Any?, context: ProcessingContext) = patterns.any { it.accepts(o, context) }
  }
}

class PsiClassPattern(conditions: List<PatternCondition<in PsiClass>>) : ObjectPattern<PsiClass>(PsiClass::class.java, conditions) {
  /** A class that is [fqn] ([strict] off) or has it among its supers, directly or not. */
  fun inheritorOf(strict: Boolean, fqn: String) = PsiClassPattern(plus(object : PatternCondition<PsiClass>("inheritorOf") {
    override fun accepts(t: PsiClass, context: ProcessingContext) = !strict && t.qualifiedName == fqn || t.isInheritor(fqn)
  }))
}

object PsiJavaPatterns {
  @JvmStatic fun string() = StandardPatterns.string()
  @JvmStatic fun psiClass() = PsiClassPattern(emptyList())
}
