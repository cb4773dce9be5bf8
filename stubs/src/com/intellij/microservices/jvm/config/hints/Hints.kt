// Stand-in of the host IDE's API.
package com.intellij.microservices.jvm.config.hints

import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.TextRange
import com.intellij.psi.*
import com.intellij.util.ProcessingContext
import java.util.Locale

interface HintReferenceProvider {
  fun getReferences(element: PsiElement, textRanges: List<TextRange>, context: ProcessingContext): Array<PsiReference>
}

open class ValueHintReferenceProvider(private val valid: (String) -> Boolean = { false }) : HintReferenceProvider {
  open fun resolve(element: PsiElement, text: String): PsiElement? = element.takeIf { valid(text) }
  override fun getReferences(element: PsiElement, textRanges: List<TextRange>, context: ProcessingContext): Array<PsiReference> =
    textRanges.map { object : PsiReferenceBase<PsiElement>(element, it) { override fun resolve() = resolve(element, value) } }.toTypedArray()
}

class BooleanHintReferenceProvider : ValueHintReferenceProvider({ it == "true" || it == "false" })
class IntegerHintReferenceProvider : ValueHintReferenceProvider({ it.toIntOrNull() != null })
class LongHintReferenceProvider : ValueHintReferenceProvider({ it.toLongOrNull() != null })
class FloatHintReferenceProvider : ValueHintReferenceProvider({ it.toFloatOrNull() != null })
class EncodingHintReferenceProvider : ValueHintReferenceProvider({ runCatching { charset(it) }.isSuccess })
class LocaleHintReferenceProvider : ValueHintReferenceProvider({ t -> Locale.getAvailableLocales().any { it.toString() == t || it.toLanguageTag() == t } })

/**
 * The soft argument is ignored here, while the platform's provider uses it.
 */
open class EnumHintReferenceProvider(private val enumClass: PsiClass, soft: Boolean = true) : ValueHintReferenceProvider() {
  open fun getRelaxedVariants(value: String) = listOf(value, value.uppercase().replace('-', '_'))
  override fun resolve(element: PsiElement, text: String) = getRelaxedVariants(text).let { names -> enumClass.fields.firstOrNull { it is PsiEnumConstant && it.name in names } }
}

/**
 * The soft and binaryNames arguments are ignored here, while the platform's provider uses them.
 */
class ClassHintReferenceProvider(private val baseClassFqn: String?, soft: Boolean, binaryNames: Boolean) : ValueHintReferenceProvider() {
  override fun resolve(element: PsiElement, text: String) =
    findClass(element, text)?.takeIf { baseClassFqn == null || it.qualifiedName == baseClassFqn || it.isInheritor(baseClassFqn) }
}

private fun findClass(element: PsiElement, text: String) =
  JavaPsiFacade.getInstance(element.project).findClass(text, ModuleUtilCore.findModuleForPsiElement(element)!!.getModuleWithDependenciesAndLibrariesScope(true))

class LoggerNameReferenceProvider : ValueHintReferenceProvider() {
  override fun resolve(element: PsiElement, text: String) =
    findClass(element, text) ?: JavaPsiFacade.getInstance(element.project).findPackage(text)?.let { LoggerPackage(element) }

  class LoggerPackage(element: PsiElement) : PsiElementBase(element) { override val textRange get() = parent!!.textRange }
}
