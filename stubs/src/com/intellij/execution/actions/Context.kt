// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.execution.actions

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.junit.JavaRunConfigurationProducerBase
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiElement

class ConfigurationContext(val psiLocation: PsiElement) {
  val project get() = psiLocation.project
  val module = ModuleUtilCore.findModuleForPsiElement(psiLocation)

  /** What the registered producers make here, less those another one should replace. */
  fun createConfigurationsFromContext(): List<ConfigurationFromContext> {
    val made = ExtensionPointName<JavaRunConfigurationProducerBase<*>>("com.intellij.runConfigurationProducer").extensionList
      .mapNotNull { it.createConfigurationFromContext(this) }
    return made.filter { other -> made.none { it !== other && it.producer.shouldReplace(it, other) } }
  }
}

class ConfigurationFromContext(val configurationSettings: RunnerAndConfigurationSettings, val sourceElement: PsiElement,
                               val producer: JavaRunConfigurationProducerBase<*>) {
  fun getConfiguration() = configurationSettings.configuration
}
