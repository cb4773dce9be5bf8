// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.microservices.jvm.config.hints

import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.TextRange
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementBase
import com.intellij.psi.PsiEnumConstant
import com.intellij.psi.PsiPackage
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.ProcessingContext
import java.nio.charset.Charset
import java.util.Locale

/** Gives the references of a config value (or key part) over its ranges. */
interface HintReferenceProvider {
  fun getReferences(element: PsiElement, textRanges: List<TextRange>, context: ProcessingContext): Array<PsiReference>
}

/** Each range refers to what [resolve] finds for its text; it is unresolved when that is null. */
abstract class TextHintReferenceProvider(private val soft: Boolean = false) : HintReferenceProvider {
  abstract fun resolve(element: PsiElement, text: String): PsiElement?

  override fun getReferences(element: PsiElement, textRanges: List<TextRange>, context: ProcessingContext): Array<PsiReference> =
    textRanges.map { range ->
      object : PsiReferenceBase<PsiElement>(element, range, soft) {
        override fun resolve() = resolve(element, value)
      }
    }.toTypedArray()
}

/** A value that is valid when [valid] says so resolves to the value element. */
open class ValueHintReferenceProvider(private val valid: (String) -> Boolean) : TextHintReferenceProvider() {
  override fun resolve(element: PsiElement, text: String) = element.takeIf { valid(text) }
}

class BooleanHintReferenceProvider : ValueHintReferenceProvider({ it == "true" || it == "false" })
class IntegerHintReferenceProvider : ValueHintReferenceProvider({ it.toIntOrNull() != null })
class LongHintReferenceProvider : ValueHintReferenceProvider({ it.toLongOrNull() != null })
class FloatHintReferenceProvider : ValueHintReferenceProvider({ it.toFloatOrNull() != null })
class EncodingHintReferenceProvider : ValueHintReferenceProvider({ runCatching { Charset.isSupported(it) }.getOrDefault(false) })
class LocaleHintReferenceProvider : ValueHintReferenceProvider({ t -> Locale.getAvailableLocales().any { it.toString() == t || it.toLanguageTag() == t } })

/** Resolves to the constant of [enumClass] that one of the text's [getRelaxedVariants] names. */
open class EnumHintReferenceProvider(private val enumClass: PsiClass, soft: Boolean = true) : TextHintReferenceProvider(soft) {
  /** The spellings that name the same constant: as typed, and upper case with `_` for `-`. */
  open fun getRelaxedVariants(value: String): List<String> = listOf(value, value.uppercase().replace('-', '_'))
  override fun resolve(element: PsiElement, text: String): PsiElement? =
    getRelaxedVariants(text).let { names -> enumClass.fields.firstOrNull { it is PsiEnumConstant && it.name in names } }
}

/** Resolves to the class the text names (binary `$` names too when [binaryNames]), an inheritor of [baseClassFqn] when that is given. */
class ClassHintReferenceProvider(private val baseClassFqn: String?, soft: Boolean, private val binaryNames: Boolean) : TextHintReferenceProvider(soft) {
  override fun resolve(element: PsiElement, text: String): PsiClass? {
    if (!binaryNames && '$' in text) return null
    val psiClass = JavaPsiFacade.getInstance(element.project).findClass(text, scope(element)) ?: return null
    return psiClass.takeIf { baseClassFqn == null || it.qualifiedName == baseClassFqn || it.isInheritor(baseClassFqn) }
  }
}

private fun scope(element: PsiElement): GlobalSearchScope =
  ModuleUtilCore.findModuleForPsiElement(element)?.getModuleWithDependenciesAndLibrariesScope(true) ?: GlobalSearchScope.allScope(element.project)

/** A logger name resolves to the class it names, or else to the package. */
class LoggerNameReferenceProvider : TextHintReferenceProvider() {
  override fun resolve(element: PsiElement, text: String): PsiElement? {
    val facade = JavaPsiFacade.getInstance(element.project)
    return facade.findClass(text, scope(element)) ?: facade.findPackage(text)?.let { LoggerPackage(it, element) }
  }

  /** A package that a logger name names. */
  class LoggerPackage(val psiPackage: PsiPackage, element: PsiElement) : PsiElementBase(element) {
    override val textRange get() = parent!!.textRange
    override fun toString() = "package ${psiPackage.qualifiedName}"
  }
}
