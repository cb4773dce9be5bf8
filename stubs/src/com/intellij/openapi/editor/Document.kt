// Stand-in of the host IDE's API.
package com.intellij.openapi.editor

class Document(var text: String) {
  fun replaceString(start: Int, end: Int, s: String) { text = text.replaceRange(start, end, s) }
}
