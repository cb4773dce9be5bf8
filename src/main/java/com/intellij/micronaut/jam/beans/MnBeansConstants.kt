package com.intellij.micronaut.jam.beans

import com.intellij.microservices.url.UrlSpecialSegmentMarker

object MnBeansConstants {
  /** The braces of a Micronaut property placeholder: `${key}` or `${key:default}`. */
  @JvmField
  val MN_PLACEHOLDER_BRACES = UrlSpecialSegmentMarker("\${", "}")
}
