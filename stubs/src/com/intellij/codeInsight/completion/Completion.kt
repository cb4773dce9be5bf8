// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

class PlainPrefixMatcher(prefix: String) : PrefixMatcher(prefix) {
  override fun prefixMatches(name: String) = name.startsWith(myPrefix)
  override fun cloneWithPrefix(prefix: String) = PlainPrefixMatcher(prefix)
}

open class CompletionContributor {
  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {}

  companion object {
    internal val byLanguage = HashMap<String, MutableList<CompletionContributor>>()
    @JvmStatic fun register(language: String, contributor: CompletionContributor) { byLanguage.getOrPut(language) { ArrayList() }.add(contributor) }
  }
}

/** [position] is the element at the caret in the completion copy of [originalFile]. */
class CompletionParameters(val position: PsiElement, val originalFile: PsiFile, val offset: Int)

/** Adds the variants its matcher accepts; the [contributors] still to run are shared by the result sets of one completion. */
class CompletionResultSet(val prefixMatcher: PrefixMatcher, private val consumer: (LookupElement) -> Unit,
                          private val contributors: ArrayDeque<CompletionContributor>) {
  fun withPrefixMatcher(matcher: PrefixMatcher) = CompletionResultSet(matcher, consumer, contributors)

  fun addElement(element: LookupElement) {
    if (prefixMatcher.prefixMatches(element)) consumer(element)
  }

  fun runRemainingContributors(parameters: CompletionParameters, passResult: Boolean) {
    while (contributors.isNotEmpty()) {
      contributors.removeFirst().fillCompletionVariants(parameters, if (passResult) this else CompletionResultSet(prefixMatcher, {}, contributors))
    }
  }
}

fun interface InsertHandler<T : LookupElement> {
  fun handleInsert(context: InsertionContext, item: T)
}

/** The chosen variant has replaced the typed prefix: it lies at [startOffset]..[tailOffset] of [document]. */
class InsertionContext(val document: Document, val startOffset: Int, var tailOffset: Int)

object PrioritizedLookupElement {
  /** The element ranked by [priority]; it shares the element's user data. */
  @JvmStatic fun withPriority(element: LookupElement, priority: Double): LookupElement = object : LookupElement() {
    override val lookupString get() = element.lookupString
    override val allLookupStrings get() = element.allLookupStrings
    override fun handleInsert(context: InsertionContext) = element.handleInsert(context)
    override fun <T> getUserData(key: Key<T>) = element.getUserData(key)
    override fun <T> putUserData(key: Key<T>, value: T?) = element.putUserData(key, value)
  }
}

/** Completion as the host's editor runs it at an offset of a file. */
object CompletionService {
  /** The variants: the contributors of the file's language in order, then the variants of the reference at the caret. */
  @JvmStatic fun complete(file: PsiFile, offset: Int): List<LookupElement> {
    val copy = copyAt(file, offset)
    val referenceVariants = object : CompletionContributor() {
      override fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
        copy.findReferenceAt(offset)?.getVariants()?.forEach { result.addElement(it as? LookupElement ?: LookupElementBuilder.create(it.toString())) }
      }
    }
    val result = ArrayList<LookupElement>()
    val contributors = ArrayDeque(CompletionContributor.byLanguage[file.language].orEmpty() + referenceVariants)
    CompletionResultSet(PlainPrefixMatcher(prefix(copy, offset)), { result.add(it) }, contributors)
      .runRemainingContributors(CompletionParameters(copy.findElementAt(offset) ?: copy, file, offset), true)
    return result
  }

  /** The line at [offset] once [element] is chosen: the typed prefix replaced by its lookup string, then its insert handler. */
  @JvmStatic fun insert(file: PsiFile, offset: Int, element: LookupElement): String {
    val start = offset - prefix(copyAt(file, offset), offset).length
    val document = Document(file.text)
    document.replaceString(start, offset, element.lookupString)
    element.handleInsert(InsertionContext(document, start, start + element.lookupString.length))
    return document.text.substring(document.text.lastIndexOf('\n', start - 1) + 1).substringBefore('\n')
  }

  /** The file with a dummy identifier typed at the caret, so that a reference is there even before anything is typed. */
  private fun copyAt(file: PsiFile, offset: Int) = file.copyWithText(file.text.substring(0, offset) + "CompletionDummy" + file.text.substring(offset))

  /** The text of the reference at the caret, from its start up to [offset]. */
  private fun prefix(copy: PsiFile, offset: Int): String {
    val reference = copy.findReferenceAt(offset) ?: return ""
    return copy.text.substring(reference.element.textRange.startOffset + reference.rangeInElement.startOffset, offset)
  }
}
