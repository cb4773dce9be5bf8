// Stand-in of the host IDE's API.
package com.intellij.microservices.jvm.config.hints

import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.TextRange
import com.intellij.psi.*
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.ProcessingContext
import java.nio.charset.Charset
import java.util.Locale

interface HintReferenceProvider {
  fun getReferences(element: PsiElement, textRanges: List<TextRange>, context: ProcessingContext): Array<PsiReference>
}

/** Each range refers to what [resolve] finds for its text: by default the value element when [valid]. */
open class ValueHintReferenceProvider(private val soft: Boolean = false, private val valid: (String) -> Boolean = { false }) : HintReferenceProvider {
  open fun resolve(element: PsiElement, text: String): PsiElement? = element.takeIf { valid(text) }

  override fun getReferences(element: PsiElement, textRanges: List<TextRange>, context: ProcessingContext): Array<PsiReference> =
    textRanges.map { range ->
      object : PsiReferenceBase<PsiElement>(element, range, soft) {
        override fun resolve() = resolve(element, value)
      }
    }.toTypedArray()
}

class BooleanHintReferenceProvider : ValueHintReferenceProvider(valid = { it == "true" || it == "false" })
class IntegerHintReferenceProvider : ValueHintReferenceProvider(valid = { it.toIntOrNull() != null })
class LongHintReferenceProvider : ValueHintReferenceProvider(valid = { it.toLongOrNull() != null })
class FloatHintReferenceProvider : ValueHintReferenceProvider(valid = { it.toFloatOrNull() != null })
class EncodingHintReferenceProvider : ValueHintReferenceProvider(valid = { runCatching { Charset.isSupported(it) }.getOrDefault(false) })
class LocaleHintReferenceProvider : ValueHintReferenceProvider(valid = { t -> Locale.getAvailableLocales().any { it.toString() == t || it.toLanguageTag() == t } })

open class EnumHintReferenceProvider(private val enumClass: PsiClass, soft: Boolean = true) : ValueHintReferenceProvider(soft) {
  /** As typed, and upper case with `_` for `-`. */
  open fun getRelaxedVariants(value: String) = listOf(value, value.uppercase().replace('-', '_'))
  override fun resolve(element: PsiElement, text: String) =
    getRelaxedVariants(text).let { names -> enumClass.fields.firstOrNull { it is PsiEnumConstant && it.name in names } }
}

/** The class the text names (binary `$` names only when [binaryNames]), an inheritor of [baseClassFqn] when given. */
class ClassHintReferenceProvider(private val baseClassFqn: String?, soft: Boolean, private val binaryNames: Boolean) : ValueHintReferenceProvider(soft) {
  override fun resolve(element: PsiElement, text: String) =
    if (!binaryNames && '$' in text) null
    else findClass(element, text)?.takeIf { baseClassFqn == null || it.qualifiedName == baseClassFqn || it.isInheritor(baseClassFqn) }
}

private fun findClass(element: PsiElement, text: String) = JavaPsiFacade.getInstance(element.project).findClass(text,
  ModuleUtilCore.findModuleForPsiElement(element)?.getModuleWithDependenciesAndLibrariesScope(true) ?: GlobalSearchScope.allScope(element.project))

/** A logger name resolves to the class it names, or else to the package. */
class LoggerNameReferenceProvider : ValueHintReferenceProvider() {
  override fun resolve(element: PsiElement, text: String) =
    findClass(element, text) ?: JavaPsiFacade.getInstance(element.project).findPackage(text)?.let { LoggerPackage(it, element) }

  class LoggerPackage(val psiPackage: PsiPackage, element: PsiElement) : PsiElementBase(element) {
    override val textRange get() = parent!!.textRange
  }
}
