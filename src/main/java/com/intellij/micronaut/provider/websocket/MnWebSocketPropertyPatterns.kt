package com.intellij.micronaut.provider.websocket

import com.intellij.patterns.StandardPatterns.string
import com.intellij.patterns.uast.UExpressionPattern
import org.jetbrains.uast.UExpression

/** The URIs of server and client WebSockets take placeholders. */
fun getWebSocketPropertyPatterns(injection: UExpressionPattern<UExpression, *>) = arrayOf(
  injection.annotationParams(listOf("io.micronaut.websocket.annotation.ServerWebSocket", "io.micronaut.websocket.annotation.ClientWebSocket"),
                             string().oneOf("value", "uri")))
