// Stand-in of the host IDE's API.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.Document
import com.intellij.psi.*

abstract class PrefixMatcher(protected val myPrefix: String) {
  val prefix get() = myPrefix
  open fun prefixMatches(element: LookupElement) = element.allLookupStrings.any { prefixMatches(it) }
  abstract fun prefixMatches(name: String): Boolean
  abstract fun cloneWithPrefix(prefix: String): PrefixMatcher
}

class PlainPrefixMatcher(prefix: String) : PrefixMatcher(prefix) {
  override fun prefixMatches(name: String) = name.startsWith(myPrefix)
  override fun cloneWithPrefix(prefix: String) = PlainPrefixMatcher(prefix)
}

open class CompletionContributor {
  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {}

  companion object {
    internal val byLanguage = HashMap<String, MutableList<CompletionContributor>>()
    fun register(language: String, contributor: CompletionContributor) = byLanguage.getOrPut(language) { ArrayList() }.add(contributor)
  }
}

/** [position] is the element at the caret in the completion copy of [originalFile]. */
class CompletionParameters(val position: PsiElement, val originalFile: PsiFile, val offset: Int)

/** The [contributors] still to run are shared by the result sets of one completion. */
class CompletionResultSet(val prefixMatcher: PrefixMatcher, private val consumer: (LookupElement) -> Unit,
                          private val contributors: ArrayDeque<CompletionContributor>) {
  fun withPrefixMatcher(matcher: PrefixMatcher) = CompletionResultSet(matcher, consumer, contributors)
  fun addElement(element: LookupElement) { if (prefixMatcher.prefixMatches(element)) consumer(element) }

  fun runRemainingContributors(parameters: CompletionParameters, passResult: Boolean) {
    while (contributors.isNotEmpty()) {
      contributors.removeFirst().fillCompletionVariants(parameters, if (passResult) this else CompletionResultSet(prefixMatcher, {}, contributors))
    }
  }
}

fun interface InsertHandler<T : LookupElement> {
  fun handleInsert(context: InsertionContext, item: T)
}

class InsertionContext(val document: Document, val startOffset: Int, var tailOffset: Int)

object PrioritizedLookupElement {
  /** The stand-in does not rank variants. */
  fun withPriority(element: LookupElement, priority: Double) = element
}

object CompletionService {
  /** The contributors of the file's language in order, then the variants of the reference at the caret. */
  fun complete(file: PsiFile, offset: Int): List<LookupElement> {
    val copy = copyAt(file, offset)
    val result = ArrayList<LookupElement>()
    val referenceVariants = object : CompletionContributor() {
      override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
        copy.findReferenceAt(offset)?.getVariants()?.forEach { result.addElement(it as LookupElement) }
      }
    }
    val contributors = ArrayDeque(CompletionContributor.byLanguage[file.language].orEmpty() + referenceVariants)
    CompletionResultSet(PlainPrefixMatcher(prefix(copy, offset)), { result.add(it) }, contributors)
      .runRemainingContributors(CompletionParameters(copy.findElementAt(offset) ?: copy, file, offset), true)
    return result
  }

  /** The line at [offset] once [element] has replaced the typed prefix and run its insert handler. */
  fun insert(file: PsiFile, offset: Int, element: LookupElement): String {
    val start = offset - prefix(copyAt(file, offset), offset).length
    val document = Document(file.text)
    document.replaceString(start, offset, element.lookupString)
    element.handleInsert(InsertionContext(document, start, start + element.lookupString.length))
    return document.text.substring(document.text.lastIndexOf('\n', start - 1) + 1).substringBefore('\n')
  }

  /** With a dummy identifier at the caret, so that a reference is there before anything is typed. */
  private fun copyAt(file: PsiFile, offset: Int) = file.copyWithText(file.text.replaceRange(offset, offset, "CompletionDummy"))

  private fun prefix(copy: PsiFile, offset: Int): String {
    val reference = copy.findReferenceAt(offset) ?: return ""
    return copy.text.substring(reference.element.textRange.startOffset + reference.rangeInElement.startOffset, offset)
  }
}
