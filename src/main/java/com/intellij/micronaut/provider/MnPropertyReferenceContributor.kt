/*
 * Registers reference providers that link string values in Micronaut annotations and
 * property-resolver calls to configuration keys. Annotation attributes and the first argument of
 * getProperty-style calls get one reference over the whole literal value. Patterns gathered from
 * the bean, HTTP, retry, websocket, management, messaging and cache helpers get references only
 * inside placeholders. Both paths build a map from text range to placeholder text and pass it to a
 * shared builder. That builder drops ranges that contain other ranges and trims any default value
 * after a colon before creating each reference.
 */
package com.intellij.micronaut.provider

import com.intellij.micronaut.config.MnConfigPlaceholderReference
import com.intellij.micronaut.jam.beans.MnBeansConstants
import com.intellij.micronaut.jam.cache.getCachePropertyPatterns
import com.intellij.micronaut.provider.beans.getBeansPropertyPatterns
import com.intellij.micronaut.provider.beans.getRetryPropertyPatterns
import com.intellij.micronaut.provider.http.getHttpPropertyPatterns
import com.intellij.micronaut.provider.management.MnManagementUtils
import com.intellij.micronaut.provider.mq.getMqPropertyPatterns
import com.intellij.micronaut.provider.websocket.getWebSocketPropertyPatterns
import com.intellij.microservices.url.UrlSpecialSegmentMarker
import com.intellij.openapi.util.TextRange
import com.intellij.patterns.ElementPattern
import com.intellij.patterns.PsiJavaPatterns.psiClass
import com.intellij.patterns.PsiJavaPatterns.string
import com.intellij.patterns.StandardPatterns.or
import com.intellij.patterns.uast.callExpression
import com.intellij.patterns.uast.injectionHostUExpression
import com.intellij.psi.ElementManipulators
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.psi.registerUastReferenceProvider
import com.intellij.psi.uastInjectionHostReferenceProvider
import com.intellij.util.SmartList
import com.intellij.util.text.PlaceholderTextRanges
import org.jetbrains.uast.UExpression
import java.util.Collections

internal class MnPropertyReferenceContributor : PsiReferenceContributor() {

  override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
    // Shared base pattern for literal-like UAST expressions; each registration narrows it to a
    // particular annotation attribute or call argument.
    val param = injectionHostUExpression()

    val configurationPropertyPatterns: Array<ElementPattern<out UExpression>> = arrayOf(
      param.annotationParam("io.micronaut.context.annotation.Property", "name"),
      param.annotationParam("io.micronaut.context.annotation.EachProperty", "value"),
      param.annotationParams("io.micronaut.context.annotation.Requires", string().oneOf("property", "missingProperty")))

    registrar.registerUastReferenceProvider(or(*configurationPropertyPatterns),
                                            uastInjectionHostReferenceProvider { _, host -> createPropertyReferences(host) },
                                            100.0)

    // With strict set to false the pattern matches PropertyResolver itself as well as its
    // subclasses, so calls on a receiver typed as the interface are covered too.
    val propertyResolver = psiClass().inheritorOf(false, "io.micronaut.core.value.PropertyResolver")
    val uCallParamPattern = callExpression()
      .withMethodName(string().oneOf("getProperty", "containsProperty", "getRequiredProperty"))
      .withReceiver(propertyResolver)

    registrar.registerUastReferenceProvider(
      param.callParameter(0, uCallParamPattern),
      uastInjectionHostReferenceProvider { _, host -> createPropertyReferences(host) },
      100.0)

    // properties with support for property placeholders
    val placeholderConfigurationPropertyPatterns: Array<ElementPattern<out UExpression>> = arrayOf(
      *getBeansPropertyPatterns(param),
      *getHttpPropertyPatterns(param),
      *getRetryPropertyPatterns(param),
      *getWebSocketPropertyPatterns(param),
      *MnManagementUtils.getManagementPropertyPatterns(param),
      *getMqPropertyPatterns(param),
      *getCachePropertyPatterns(param)
    )

    // Unlike the two registrations above, these values get references only for the placeholders
    // found inside them, not for the whole string.
    registrar.registerUastReferenceProvider(or(*placeholderConfigurationPropertyPatterns),
                                            uastInjectionHostReferenceProvider { _, host -> createPlaceholderPropertiesReferences(host) },
                                            100.0)
  }

  /**
   * Treats the whole literal value, without quotes, as one key range, so an annotation value
   * "micronaut.server.port" yields a single reference over that text.
   */
  private fun createPropertyReferences(host: PsiElement) =
    createPlaceholderPropertiesReferences(getFullTextRange(host), host)

  private fun createPlaceholderPropertiesReferences(host: PsiElement): Array<PsiReference> {
    val textRanges = getTextRangesWithNested(host)
    return createPlaceholderPropertiesReferences(textRanges, host)
  }

  /**
   * Ranges are computed on element.text, which includes any quotes, so offsets are already
   * relative to the host element as references require; identical ranges found by different
   * markers collapse into one map entry.
   */
  private fun getTextRangesWithNested(element: PsiElement): Map<TextRange, PlaceholderInfo> {
    val textRanges = HashMap<TextRange, PlaceholderInfo>()

    for (prefixAndSuffix in getPlaceholderPrefixes()) {
      val text = element.text
      val ranges = PlaceholderTextRanges.getPlaceholderRanges(text, prefixAndSuffix.prefix, prefixAndSuffix.suffix)
      for (textRange in ranges) {
        val placeholderText = textRange.substring(text)
        textRanges[textRange] = PlaceholderInfo(placeholderText)
      }
    }
    return textRanges
  }

  /**
   * Holds the text covered by a range, which createPlaceholderReference scans for the
   * default-value separator.
   */
  private class PlaceholderInfo(val text: String)

  private fun getFullTextRange(element: PsiElement): Map<TextRange, PlaceholderInfo> {
    return Collections.singletonMap(ElementManipulators.getValueTextRange(element),
                                    PlaceholderInfo(ElementManipulators.getValueText(element)))
  }

  /**
   * Only one marker is listed; each marker added here is scanned separately by
   * getTextRangesWithNested and its ranges merged into the same map.
   */
  private fun getPlaceholderPrefixes(): Set<UrlSpecialSegmentMarker> {
    return setOf(
      // Mn standard
      MnBeansConstants.MN_PLACEHOLDER_BRACES,
    )
  }

  private fun createPlaceholderPropertiesReferences(textRanges: Map<TextRange, PlaceholderInfo>,
                                                    valueElement: PsiElement?): Array<PsiReference> {
    // A null element or no ranges yields the shared empty array instead of a new list.
    if (valueElement == null || textRanges.isEmpty()) {
      return PsiReference.EMPTY_ARRAY
    }

    val references = SmartList<PsiReference>()
    for ((textRange, info) in textRanges) {
      // Outer placeholders that wrap an inner one are skipped so only the innermost key gets a
      // reference; for ranges [2,30) and [10,20), the range [2,30) is dropped.
      if (hasNestedPlaceholders(textRange, textRanges.keys)) {
        continue
      }
      references.add(createPlaceholderReference(valueElement, textRange, info))
    }
    return references.toTypedArray()
  }

  /**
   * TextRange.contains accepts equal bounds, so the inequality check keeps a range from counting
   * as nested inside itself.
   */
  private fun hasNestedPlaceholders(textRange: TextRange, ranges: Set<TextRange>): Boolean {
    for (range in ranges) {
      if (range != textRange && textRange.contains(range)) {
        return true
      }
    }
    return false
  }

  private fun createPlaceholderReference(element: PsiElement, textRange: TextRange, info: PlaceholderInfo): PsiReference {
    val text = info.text
    // Only the first colon counts, so the key ends there and everything after it, including
    // further colons, is treated as the default value.
    val defaultValueSeparatorIndex = text.indexOf(":")
    val referenceRange = when {
      // For text "server.port:8080" the colon is at index 11, so the reference spans 11 characters
      // from the range start and covers just "server.port".
      defaultValueSeparatorIndex < 0 -> textRange
      else -> TextRange.from(textRange.startOffset, defaultValueSeparatorIndex)
    }

    return MnConfigPlaceholderReference.Builder(element, referenceRange, false).withMetaConfigKeyVariants().build()
  }

}
