// Stand-in of the host IDE's API.
package com.intellij.microservices.url

/** The braces around a special segment, such as `${` and `}` of a placeholder. */
class UrlSpecialSegmentMarker(val prefix: String, val suffix: String)

sealed class Authority {
  data class Exact(val text: String) : Authority()
}
