// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.util.text

import com.intellij.openapi.util.TextRange

object PlaceholderTextRanges {
  /** The ranges between each [prefix] and its matching [suffix], nested ones included, braces excluded. */
  @JvmStatic fun getPlaceholderRanges(text: String, prefix: String, suffix: String): Set<TextRange> {
    val result = LinkedHashSet<TextRange>()
    val open = ArrayDeque<Int>()
    var i = 0
    while (i < text.length) {
      when {
        text.startsWith(prefix, i) -> { open.addLast(i + prefix.length); i += prefix.length }
        text.startsWith(suffix, i) && open.isNotEmpty() -> { result.add(TextRange(open.removeLast(), i)); i += suffix.length }
        else -> i++
      }
    }
    return result
  }
}
