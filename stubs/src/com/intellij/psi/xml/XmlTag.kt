// Stand-in of the host IDE's API.
package com.intellij.psi.xml

class XmlTag(val value: XmlTagValue)
class XmlTagValue(val trimmedText: String)
