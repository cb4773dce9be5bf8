package com.intellij.micronaut.provider.management

import com.intellij.patterns.StandardPatterns.string
import com.intellij.patterns.uast.UExpressionPattern
import org.jetbrains.uast.UExpression

object MnManagementUtils {
  /** The id and prefix of a management `@Endpoint` take placeholders. */
  @JvmStatic fun getManagementPropertyPatterns(injection: UExpressionPattern<UExpression, *>) =
    arrayOf(injection.annotationParams("io.micronaut.management.endpoint.annotation.Endpoint", string().oneOf("value", "id", "prefix")))
}
