package com.intellij.micronaut.config.hints

import com.intellij.microservices.jvm.config.hints.HintReferenceProvider
import com.intellij.openapi.util.TextRange
import com.intellij.psi.*
import com.intellij.util.ProcessingContext
import java.time.Duration

/** Durations as Micronaut reads them: `10s`, `100ms` (`ns`, `ms`, `s`, `m`, `h`, `d`) or ISO-8601 (`PT10S`); a valid one resolves to itself. */
class MnDurationHintReferenceProvider : HintReferenceProvider {
  override fun getReferences(element: PsiElement, textRanges: List<TextRange>, context: ProcessingContext): Array<PsiReference> =
    textRanges.map { range ->
      object : PsiReferenceBase<PsiElement>(element, range) {
        override fun resolve() = element.takeIf { SIMPLE_DURATION.matches(value) || runCatching { Duration.parse(value) }.isSuccess }
      }
    }.toTypedArray()
}

private val SIMPLE_DURATION = Regex("-?\\d+(ns|ms|s|m|h|d)", RegexOption.IGNORE_CASE)
