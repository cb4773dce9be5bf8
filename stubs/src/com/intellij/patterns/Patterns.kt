// Stand-in of the host IDE's API.
package com.intellij.patterns

import com.intellij.psi.*
import com.intellij.util.ProcessingContext

interface ElementPattern<T> {
  fun accepts(o: Any?, context: ProcessingContext): Boolean
  fun accepts(o: Any?) = accepts(o, ProcessingContext())
}

/**
 * The debugName argument is dropped in this stub, while the platform's PatternCondition keeps it
 * and uses it in toString and debugging output.
 */
abstract class PatternCondition<T>(debugName: String?) { abstract fun accepts(t: T, context: ProcessingContext): Boolean }

open class ObjectPattern<T : Any>(private val cls: Class<T>, protected val tests: List<(T, ProcessingContext) -> Boolean>) : ElementPattern<T> {
  override fun accepts(o: Any?, context: ProcessingContext) = cls.isInstance(o) && tests.all { it(cls.cast(o), context) }
}

class PsiElementPattern {
  class Capture<T : PsiElement>(private val cls: Class<T>, tests: List<(T, ProcessingContext) -> Boolean>) : ObjectPattern<T>(cls, tests) {
    fun with(condition: PatternCondition<in T>) = Capture(cls, tests + condition::accepts)
  }
}

object PlatformPatterns { fun <T : PsiElement> psiElement(cls: Class<T>) = PsiElementPattern.Capture(cls, emptyList()) }

class StringPattern(tests: List<(String, ProcessingContext) -> Boolean>) : ObjectPattern<String>(String::class.java, tests) {
  fun oneOf(vararg values: String) = StringPattern(tests + { s, _ -> s in values })
}

class PsiClassPattern(tests: List<(PsiClass, ProcessingContext) -> Boolean>) : ObjectPattern<PsiClass>(PsiClass::class.java, tests) {
  fun inheritorOf(strict: Boolean, fqn: String) = PsiClassPattern(tests + { c, _ -> !strict && c.qualifiedName == fqn || c.isInheritor(fqn) })
}

object StandardPatterns {
  fun string() = StringPattern(emptyList())
  fun <T> or(vararg patterns: ElementPattern<out T>) = object : ElementPattern<T> {
    override fun accepts(o: Any?, context: ProcessingContext) = patterns.any { it.accepts(o, context) }
  }
}

object PsiJavaPatterns {
  fun string() = StandardPatterns.string()
  fun psiClass() = PsiClassPattern(emptyList())
}
