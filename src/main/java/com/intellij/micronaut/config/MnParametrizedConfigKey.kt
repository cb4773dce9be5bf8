package com.intellij.micronaut.config

import com.intellij.openapi.util.TextRange

/** A key split at its `*` segment: `endpoints.*.data-format` has prefix `endpoints` and suffix `data-format`. */
class MnParametrizedConfigKey private constructor(val prefix: String, val suffix: String) {
  /** The parameter's range in typed text (`a` in `endpoints.a.d`): the segment after the prefix, once a `.` ends it. */
  fun getParameterRange(typed: String): TextRange? {
    if (!typed.startsWith("$prefix.")) return null
    val start = prefix.length + 1
    val end = typed.indexOf('.', start)
    return if (end > start) TextRange(start, end) else null
  }

  companion object {
    fun getParametrizedConfigKey(name: String): MnParametrizedConfigKey? {
      val star = name.indexOf(".*.")
      return if (star < 0) null else MnParametrizedConfigKey(name.substring(0, star), name.substring(star + 3))
    }
  }
}
