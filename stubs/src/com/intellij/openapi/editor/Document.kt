// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.openapi.editor

class Document(var text: String) {
  fun replaceString(start: Int, end: Int, s: String) { text = text.substring(0, start) + s + text.substring(end) }
}
