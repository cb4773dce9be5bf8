package com.intellij.micronaut.config

import com.intellij.microservices.jvm.config.MetaConfigKey
import com.intellij.openapi.module.Module
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/**
 * Finds the value Micronaut would use for [keyName] in [module]: `application-<env>` files of the
 * active environments, a later one over an earlier one, then `application`; in a file, the first
 * definition its contributor gives. Relaxed names are matched only with [checkRelaxedNames].
 */
class MnConfigValueSearcher(private val module: Module,
                            private val includeTests: Boolean,
                            private val keyName: String,
                            private val checkRelaxedNames: Boolean = false,
                            private val activeEnvironments: Set<String> = emptySet()) {
  fun findValueText(): String? = findValue()?.valueText

  fun findValue(): MnConfigValueResult? {
    val files = MnConfigFileContributor.getConfigFiles(module, includeTests)
    // A name no metadata declares is searched as a plain key, declared by the first config file.
    val key = MnMetaConfigKeyManager.getInstance().getAllMetaConfigKeys(module).firstOrNull { it.name == keyName }
              ?: MnMetaConfigKey(files.firstOrNull() ?: return null, MetaConfigKey.DeclarationResolveResult.PROPERTY, keyName,
                                 MetaConfigKey.DescriptionText(""), null, null, MetaConfigKey.AccessType.NORMAL)
    for (baseName in activeEnvironments.reversed().map { "application-$it" } + "application") {
      for (file in files.filter { it.name.substringBeforeLast('.') == baseName }) {
        var result: MnConfigValueResult? = null
        MnConfigFileContributor.forFile(file)!!.processConfigValues(MnConfigValueSearchParams(module, file, key, checkRelaxedNames)) {
          result = it
          false
        }
        result?.let { return it }
      }
    }
    return null
  }

  class MnConfigValueSearchParams(val module: Module, val configFile: PsiFile, val configKey: MetaConfigKey, val checkRelaxedNames: Boolean)

  class MnConfigValueResult(val keyElement: PsiElement, val valueElement: PsiElement?, val valueText: String?,
                            val params: MnConfigValueSearchParams)
}
