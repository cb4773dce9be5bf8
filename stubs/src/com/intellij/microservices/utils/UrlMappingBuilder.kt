// Stand-in of the host IDE's API.
package com.intellij.microservices.utils

class UrlMappingBuilder {
  private var segments: List<String>? = null

  fun appendSegment(segment: String?) = apply { if (segment != null) segments = segments.orEmpty() + segment.split('/').filter { it.isNotEmpty() } }

  /** The segments joined with single slashes after a leading one; null when none was appended. */
  fun buildOrNull() = segments?.joinToString("/", "/")
}
