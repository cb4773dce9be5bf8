/*
 * Registers reference providers on keys and values of properties files that are Micronaut config
 * files. Values get one provider at raised priority. Keys get three: a general key provider; one
 * for keys whose meta config key has a map-group access type, which builds hint references for the
 * text after the key name; and a path provider for map or indexed keys without key hints. The last
 * two depend on a pattern condition that finds the meta config key and stores it in the
 * ProcessingContext, where their provider reads it back.
 */
package com.intellij.micronaut.config.properties

import com.intellij.lang.properties.psi.PropertiesFile
import com.intellij.lang.properties.psi.impl.PropertyKeyImpl
import com.intellij.lang.properties.psi.impl.PropertyValueImpl
import com.intellij.micronaut.config.hints.MnHintReferencesProvider
import com.intellij.micronaut.config.isMicronautConfigFile
import com.intellij.microservices.jvm.config.MetaConfigKey
import com.intellij.microservices.jvm.config.MetaConfigKeyReference
import com.intellij.microservices.jvm.config.properties.ConfigKeyPathReferenceProvider
import com.intellij.openapi.util.Condition
import com.intellij.patterns.PatternCondition
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.ElementManipulators
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceContributor
import com.intellij.psi.PsiReferenceProvider
import com.intellij.psi.PsiReferenceRegistrar
import com.intellij.util.ProcessingContext

/**
 * Contributes references for keys and values in Micronaut properties config files.
 */
internal class MnPropertiesReferenceContributor : PsiReferenceContributor() {

  override fun registerReferenceProviders(registrar: PsiReferenceRegistrar) {
    registerKeyProviders(registrar)

    // The value provider is registered at a priority 100 above the default.
    registrar.registerReferenceProvider(
      PlatformPatterns.psiElement(PropertyValueImpl::class.java).with(APPLICATION_PROPERTIES),
      MnPropertiesValueReferenceProvider(),
      PsiReferenceRegistrar.DEFAULT_PRIORITY + 100.0
    )
  }

  private fun registerKeyProviders(registrar: PsiReferenceRegistrar) {
    registrar.registerReferenceProvider(
      PlatformPatterns.psiElement(PropertyKeyImpl::class.java).with(APPLICATION_PROPERTIES),
      MnPropertiesKeyReferenceProvider()
    )
    val mapTypeKeyCondition = Condition<MetaConfigKey> { configKey ->
      configKey.isAccessType(*MetaConfigKey.AccessType.MAP_GROUP)
    }
    registrar.registerReferenceProvider(
      PlatformPatterns.psiElement(PropertyKeyImpl::class.java).with(APPLICATION_PROPERTIES).with(
        object : PatternCondition<PropertyKeyImpl>("mapTypeKey") {
          override fun accepts(key: PropertyKeyImpl, context: ProcessingContext): Boolean {
            // On a match, the found meta config key is put into the context so the provider below
            // can read it.
            return MetaConfigKeyReference.findAndStoreMetaConfigKeyIfMatches(key,
                                                                             context,
                                                                             mapTypeKeyCondition)
          }
        }), object : PsiReferenceProvider() {
      override fun getReferencesByElement(element: PsiElement, context: ProcessingContext): Array<PsiReference> {
        val configKey = context.get(MetaConfigKeyReference.META_CONFIG_KEY)
        val valueTextRange = ElementManipulators.getValueTextRange(element)
        // Skips the key name and its dot. For meta key "my.map" (length 6) and key text
        // "my.map.foo" with value range (0,10), start is 7. Shifting right gives (7,17), and
        // growing by -7 gives (7,10), which covers "foo".
        val startInElement = configKey.name.length + 1
        // Text no longer than the name yields no references. Text ending right after the dot, such
        // as "my.map.", gives the empty range (7,7).
        if (startInElement <= valueTextRange.length) {
          val range = valueTextRange.shiftRight(startInElement).grown(-startInElement)
          return MnHintReferencesProvider.getInstance().getKeyReferences(configKey, element, range, context)
        }
        return PsiReference.EMPTY_ARRAY
      }
    })
    registrar.registerReferenceProvider(
      PlatformPatterns.psiElement(PropertyKeyImpl::class.java).with(APPLICATION_PROPERTIES).with(
        object : PatternCondition<PropertyKeyImpl>("isMapOrIndexedKey") {
          override fun accepts(key: PropertyKeyImpl, context: ProcessingContext): Boolean {
            return MetaConfigKeyReference.findAndStoreMetaConfigKeyIfMatches(key,
                                                                             context,
                                                                             MetaConfigKey.MAP_OR_INDEXED_WITHOUT_KEY_HINTS_CONDITION)
          }
        }),
      ConfigKeyPathReferenceProvider()
    )
  }

  companion object {
    private val APPLICATION_PROPERTIES = object : PatternCondition<PsiElement>("isApplicationPropertiesAndMicronaut") {
      override fun accepts(element: PsiElement, context: ProcessingContext): Boolean {
        // The original file is checked because during completion the element may live in a copy of
        // the file.
        val file = element.containingFile.originalFile
        return file is PropertiesFile && file.isMicronautConfigFile()
      }
    }
  }
}
