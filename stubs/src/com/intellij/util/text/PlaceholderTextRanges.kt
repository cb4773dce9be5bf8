// Stand-in of the host IDE's API.
package com.intellij.util.text

import com.intellij.openapi.util.TextRange

object PlaceholderTextRanges {
  /** The ranges between each [prefix] and its matching [suffix], nested ones included, braces excluded. */
  fun getPlaceholderRanges(text: String, prefix: String, suffix: String): Set<TextRange> {
    val result = LinkedHashSet<TextRange>()
    val open = ArrayDeque<Int>()
    var i = 0
    while (i < text.length) when {
      text.startsWith(prefix, i) -> { i += prefix.length; open.addLast(i) }
      text.startsWith(suffix, i) && open.isNotEmpty() -> { result.add(TextRange(open.removeLast(), i)); i += suffix.length }
      else -> i++
    }
    return result
  }
}
