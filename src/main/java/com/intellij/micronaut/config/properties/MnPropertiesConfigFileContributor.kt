/*
 * Backs the shared config-file contributor for properties files: it resolves a key to its property
 * element, turns each property into a key completion variant, and searches the file for the values
 * of one config key. The search walks the properties from last to first. It keeps those whose name
 * equals the key or, when relaxed names are requested, that the module's name binder ties to it.
 * Each one is handed to the processor as a result until the processor asks to stop.
 */
package com.intellij.micronaut.config.properties

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.properties.IProperty
import com.intellij.lang.properties.PropertiesFileType
import com.intellij.lang.properties.psi.PropertiesFile
import com.intellij.lang.properties.psi.impl.PropertyImpl
import com.intellij.lang.properties.references.PropertiesCompletionContributor
import com.intellij.micronaut.config.MnConfigFileContributor
import com.intellij.micronaut.config.MnConfigValueSearcher.MnConfigValueResult
import com.intellij.micronaut.config.MnConfigValueSearcher.MnConfigValueSearchParams
import com.intellij.micronaut.config.MnMetaConfigKeyManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.Processor

/**
 * Implementation of [MnConfigFileContributor] for properties config files.
 */
internal class MnPropertiesConfigFileContributor : MnConfigFileContributor(PropertiesFileType.INSTANCE) {

  override fun findKey(psiFile: PsiFile, key: String): PsiElement? =
    (psiFile as? PropertiesFile)?.findPropertyByKey(key)?.psiElement

  override fun getKeyVariants(psiFile: PsiFile): Collection<LookupElement> {
    return (psiFile as? PropertiesFile)?.properties
             ?.mapNotNull { PropertiesCompletionContributor.createVariant(it) } ?: emptyList()
  }

  /**
   * Properties files processor.
   */
  override fun processConfigValues(params: MnConfigValueSearchParams,
                                   processor: Processor<in MnConfigValueResult>): Boolean {
    val propertiesFile = params.configFile as? PropertiesFile ?: return true
    // Reversed so the last occurrence of a key is reported first, and a processor that stops after
    // one result sees that occurrence.
    val properties = propertiesFile.properties.asReversed()
    if (properties.isEmpty()) return true

    val targetName = params.configKey.name
    // Fetched once per search, but only consulted for names that differ from the target and only
    // when relaxed matching is on.
    val binder = MnMetaConfigKeyManager.getInstance().getConfigKeyNameBinder(params.module)

    // iterating from the tail
    for (property in properties) {
      ProgressManager.checkCanceled()

      val propertyName = property.name ?: continue

      if (propertyName != targetName && !(params.checkRelaxedNames && binder.bindsTo(params.configKey, propertyName))) continue

      val result = createResult(property, params)
      // A false from the processor ends the walk, and the false is passed back to the caller.
      if (!processor.process(result)) return false
    }

    return true
  }

  companion object {
    private fun createResult(property: IProperty,
                             params: MnConfigValueSearchParams): MnConfigValueResult {
      val propertyImpl = property.psiElement as PropertyImpl
      val propertyKey = MnPropertiesUtils.getPropertyKey(propertyImpl)!!
      val propertyValue = MnPropertiesUtils.getPropertyValue(propertyImpl)

      return MnConfigValueResult(propertyKey, propertyValue, propertyImpl.value, params)
    }
  }
}
