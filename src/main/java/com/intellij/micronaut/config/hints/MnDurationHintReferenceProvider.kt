package com.intellij.micronaut.config.hints

import com.intellij.microservices.jvm.config.hints.HintReferenceProvider
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.util.ProcessingContext
import java.time.Duration
import java.time.format.DateTimeParseException

/**
 * Durations as Micronaut reads them: a number with `ns`, `ms`, `s`, `m`, `h` or `d` (`10s`, `100ms`),
 * or ISO-8601 (`PT10S`). A valid value resolves to itself; any other text stays unresolved.
 */
class MnDurationHintReferenceProvider : HintReferenceProvider {
  override fun getReferences(element: PsiElement, textRanges: List<TextRange>, context: ProcessingContext): Array<PsiReference> =
    textRanges.map { range ->
      object : PsiReferenceBase<PsiElement>(element, range) {
        override fun resolve(): PsiElement? = element.takeIf { isDuration(value) }
      }
    }.toTypedArray()

  private fun isDuration(text: String): Boolean {
    if (SIMPLE_DURATION.matches(text)) return true
    return try {
      Duration.parse(text)
      true
    }
    catch (e: DateTimeParseException) {
      false
    }
  }

  companion object {
    private val SIMPLE_DURATION = Regex("-?\\d+(ns|ms|s|m|h|d)", RegexOption.IGNORE_CASE)
  }
}
