package com.intellij.micronaut.provider.beans

import com.intellij.patterns.StandardPatterns.string
import com.intellij.patterns.uast.UExpressionPattern
import org.jetbrains.uast.UExpression

/** `@Value`, `@ExecuteOn` and the timing attributes of `@Scheduled` take placeholders. */
fun getBeansPropertyPatterns(injection: UExpressionPattern<UExpression, *>) = arrayOf(
  injection.annotationParam(string().oneOf("io.micronaut.context.annotation.Value", "io.micronaut.scheduling.annotation.ExecuteOn"), "value"),
  injection.annotationParams("io.micronaut.scheduling.annotation.Scheduled",
                             string().oneOf("cron", "zoneId", "fixedDelay", "initialDelay", "fixedRate", "scheduler")))

/** The numbers and durations of `@Retryable` and `@CircuitBreaker` take placeholders. */
fun getRetryPropertyPatterns(injection: UExpressionPattern<UExpression, *>) = arrayOf(
  injection.annotationParams(listOf("io.micronaut.retry.annotation.Retryable", "io.micronaut.retry.annotation.CircuitBreaker"),
                             string().oneOf("attempts", "delay", "maxDelay", "multiplier", "jitter", "reset")))
