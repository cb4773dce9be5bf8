// Stand-in of the host IDE's API.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.*
import com.intellij.openapi.util.UserDataHolderBase

abstract class LookupElement(val lookupString: String) : UserDataHolderBase() {
  val allLookupStrings get() = setOf(lookupString)
  var insertHandler: InsertHandler<LookupElement>? = null
  fun handleInsert(context: InsertionContext) { insertHandler?.handleInsert(context, this) }
}

class LookupElementBuilder(lookupString: String) : LookupElement(lookupString) {
  /**
   * Changes this builder itself, while the platform's builder returns a new copy.
   */
  fun withInsertHandler(handler: InsertHandler<LookupElement>) = apply { insertHandler = handler }
}
