// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.psi.xml

class XmlTag(val value: XmlTagValue)

class XmlTagValue(private val text: String) {
  val trimmedText: String get() = text.trim()
}
