// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.openapi.util.UserDataHolderBase
import javax.swing.Icon

abstract class LookupElement : UserDataHolderBase() {
  abstract val lookupString: String
  open val allLookupStrings: Set<String> get() = setOf(lookupString)
  /** Called once [lookupString] has replaced the typed prefix. */
  open fun handleInsert(context: InsertionContext) {}
  override fun toString() = lookupString
}

class LookupElementBuilder private constructor(override val lookupString: String, val lookupObject: Any?) : LookupElement() {
  var icon: Icon? = null; private set
  var typeText: String? = null; private set
  private var insertHandler: InsertHandler<LookupElement>? = null

  fun withIcon(icon: Icon?) = apply { this.icon = icon }
  fun withTypeText(text: String?) = apply { typeText = text }
  fun withInsertHandler(handler: InsertHandler<LookupElement>) = apply { insertHandler = handler }
  override fun handleInsert(context: InsertionContext) { insertHandler?.handleInsert(context, this) }

  companion object {
    @JvmStatic fun create(lookupString: String) = LookupElementBuilder(lookupString, null)
    @JvmStatic fun create(obj: Any, lookupString: String) = LookupElementBuilder(lookupString, obj)
  }
}
