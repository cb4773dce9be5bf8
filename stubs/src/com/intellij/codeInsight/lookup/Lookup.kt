// Stand-in of the host IDE's API.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.openapi.util.UserDataHolderBase

abstract class LookupElement : UserDataHolderBase() {
  abstract val lookupString: String
  val allLookupStrings get() = setOf(lookupString)
  /** Called once [lookupString] has replaced the typed prefix. */
  open fun handleInsert(context: InsertionContext) {}
}

class LookupElementBuilder private constructor(override val lookupString: String, val lookupObject: Any) : LookupElement() {
  private var insertHandler: InsertHandler<LookupElement>? = null
  fun withInsertHandler(handler: InsertHandler<LookupElement>) = apply { insertHandler = handler }
  override fun handleInsert(context: InsertionContext) { insertHandler?.handleInsert(context, this) }

  companion object {
    @JvmStatic fun create(obj: Any, lookupString: String) = LookupElementBuilder(lookupString, obj)
  }
}
