package com.intellij.micronaut.provider.beans

import com.intellij.patterns.ElementPattern
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.uast.UExpressionPattern
import org.jetbrains.uast.UExpression

/** `@Value`, `@ExecuteOn` and the timing attributes of `@Scheduled` take placeholders. */
fun getBeansPropertyPatterns(injection: UExpressionPattern<UExpression, *>): Array<ElementPattern<out UExpression>> = arrayOf(
  injection.annotationParam("io.micronaut.context.annotation.Value", "value"),
  injection.annotationParam("io.micronaut.scheduling.annotation.ExecuteOn", "value"),
  injection.annotationParams("io.micronaut.scheduling.annotation.Scheduled",
                             StandardPatterns.string().oneOf("cron", "zoneId", "fixedDelay", "initialDelay", "fixedRate", "scheduler"))
)

/** The numbers and durations of `@Retryable` and `@CircuitBreaker` take placeholders. */
fun getRetryPropertyPatterns(injection: UExpressionPattern<UExpression, *>): Array<ElementPattern<out UExpression>> {
  val retryAttributes = StandardPatterns.string().oneOf("attempts", "delay", "maxDelay", "multiplier", "jitter", "reset")
  return arrayOf(
    injection.annotationParams(listOf("io.micronaut.retry.annotation.Retryable", "io.micronaut.retry.annotation.CircuitBreaker"),
                               retryAttributes)
  )
}
