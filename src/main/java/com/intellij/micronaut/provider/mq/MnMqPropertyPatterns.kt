package com.intellij.micronaut.provider.mq

import com.intellij.patterns.StandardPatterns.string
import com.intellij.patterns.uast.UExpressionPattern
import org.jetbrains.uast.UExpression

/** The destinations and headers of Micronaut messaging annotations take placeholders. */
fun getMqPropertyPatterns(injection: UExpressionPattern<UExpression, *>) = arrayOf(
  injection.annotationParam(string().oneOf("io.micronaut.messaging.annotation.MessageMapping", "io.micronaut.messaging.annotation.SendTo"), "value"),
  injection.annotationParams("io.micronaut.messaging.annotation.MessageHeader", string().oneOf("value", "name")))
