// Stand-in of the host IDE's API.
package com.intellij.lang.properties.references

import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.lang.properties.IProperty

object PropertiesCompletionContributor {
  fun createVariant(property: IProperty) = property.name?.takeIf { it.isNotEmpty() }?.let { LookupElementBuilder(it) }
}
