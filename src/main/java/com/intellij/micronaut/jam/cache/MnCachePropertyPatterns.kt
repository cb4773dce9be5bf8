package com.intellij.micronaut.jam.cache

import com.intellij.patterns.StandardPatterns.string
import com.intellij.patterns.uast.UExpressionPattern
import org.jetbrains.uast.UExpression

/** The cache names of the cache annotations take placeholders. */
fun getCachePropertyPatterns(injection: UExpressionPattern<UExpression, *>) = arrayOf(
  injection.annotationParams(listOf("io.micronaut.cache.annotation.Cacheable", "io.micronaut.cache.annotation.CachePut",
                                    "io.micronaut.cache.annotation.CacheInvalidate", "io.micronaut.cache.annotation.CacheConfig"),
                             string().oneOf("value", "cacheNames")))
