// Stand-in of the host IDE's API.
package com.intellij.execution.actions

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.junit.JavaRunConfigurationProducerBase
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

class ConfigurationContext(val psiLocation: PsiElement) {
  val module = com.intellij.openapi.module.ModuleUtilCore.findModuleForPsiElement(psiLocation)
  fun createConfigurationsFromContext() = ExtensionPointName<JavaRunConfigurationProducerBase<*>>("com.intellij.runConfigurationProducer")
    .extensionList.mapNotNull { it.createConfigurationFromContext(this) }
}

class ConfigurationFromContext(val configurationSettings: RunnerAndConfigurationSettings, val producer: JavaRunConfigurationProducerBase<*>) {
  fun getConfiguration() = configurationSettings.configuration
}
