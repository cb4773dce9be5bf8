// Stand-in of the host IDE's API.
package com.intellij.microservices.url

class UrlSpecialSegmentMarker(val prefix: String, val suffix: String)

sealed class Authority {
  class Exact(val text: String) : Authority()
}
