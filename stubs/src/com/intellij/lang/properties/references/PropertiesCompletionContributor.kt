// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.lang.properties.references

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.lang.properties.IProperty

object PropertiesCompletionContributor {
  /** The property's key as a variant, or null for a property without a key. */
  @JvmStatic fun createVariant(property: IProperty): LookupElement? =
    property.key?.takeIf { it.isNotEmpty() }?.let { LookupElementBuilder.create(property, it) }
}
