// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.microservices.utils

class UrlMappingBuilder {
  private val segments = ArrayList<String>()
  private var appended = false

  fun appendSegment(segment: String?): UrlMappingBuilder {
    if (segment != null) {
      appended = true
      segments.addAll(segment.split('/').filter { it.isNotEmpty() })
    }
    return this
  }

  /** The segments joined with single slashes after a leading one; null when none was appended. */
  fun buildOrNull(): String? = if (appended) segments.joinToString("/", "/") else null
}
