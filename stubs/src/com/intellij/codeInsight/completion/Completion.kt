// Stand-in of the host IDE's API.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Document
import com.intellij.psi.*

open class PrefixMatcher(protected val myPrefix: String) {
  val prefix get() = myPrefix
  open fun prefixMatches(element: LookupElement) = element.allLookupStrings.any { prefixMatches(it) }
  open fun prefixMatches(name: String) = name.startsWith(myPrefix)
  open fun cloneWithPrefix(prefix: String) = PrefixMatcher(prefix)
}

open class CompletionContributor {
  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {}

  companion object {
    val byLanguage = HashMap<String, MutableList<CompletionContributor>>()
    fun register(language: String, contributor: CompletionContributor) = byLanguage.getOrPut(language, ::ArrayList).add(contributor)
  }
}

class CompletionParameters(val position: PsiElement, val originalFile: PsiFile, val offset: Int)

class CompletionResultSet(val prefixMatcher: PrefixMatcher, private val result: MutableList<LookupElement>, private val contributors: ArrayDeque<CompletionContributor>) {
  fun withPrefixMatcher(matcher: PrefixMatcher) = CompletionResultSet(matcher, result, contributors)
  fun addElement(element: LookupElement) { if (prefixMatcher.prefixMatches(element)) result.add(element) }
  /**
   * passResult is ignored, and the remaining contributors always add through this set and its
   * matcher; IntelliJ passes their results on only when passResult is true.
   */
  fun runRemainingContributors(parameters: CompletionParameters, passResult: Boolean) {
    while (contributors.isNotEmpty()) contributors.removeFirst().fillCompletionVariants(parameters, this)
  }
}

fun interface InsertHandler<T : LookupElement> { fun handleInsert(context: InsertionContext, item: T) }

class InsertionContext(val document: Document, val startOffset: Int, var tailOffset: Int)

/**
 * Returns the element unchanged, so the priority is lost; IntelliJ wraps it in a
 * PrioritizedLookupElement that carries the priority.
 */
object PrioritizedLookupElement { fun withPriority(element: LookupElement, priority: Double) = element }

object CompletionService {
  fun complete(file: PsiFile, offset: Int): List<LookupElement> {
    val copy = copyAt(file, offset)
    val references = object : CompletionContributor() {
      override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
        copy.findReferenceAt(offset)?.getVariants()?.forEach { result.addElement(it as LookupElement) }
      }
    }
    return ArrayList<LookupElement>().also { CompletionResultSet(PrefixMatcher(prefix(copy, offset)), it, ArrayDeque(CompletionContributor.byLanguage[file.language].orEmpty() + references))
      .runRemainingContributors(CompletionParameters(copy.findElementAt(offset)!!, file, offset), true) }
  }

  fun insert(file: PsiFile, offset: Int, element: LookupElement): String {
    val start = offset - prefix(copyAt(file, offset), offset).length
    val document = Document(file.text.replaceRange(start, offset, element.lookupString))
    element.handleInsert(InsertionContext(document, start, start + element.lookupString.length))
    return document.text.lines()[file.text.take(start).count { it == '\n' }]
  }

  private fun copyAt(file: PsiFile, offset: Int) = file.copyWithText(file.text.replaceRange(offset, offset, "CompletionDummy"))

  private fun prefix(copy: PsiFile, offset: Int) =
    copy.findReferenceAt(offset)?.let { copy.text.substring(it.element.textRange.startOffset + it.rangeInElement.startOffset, offset) } ?: ""
}
