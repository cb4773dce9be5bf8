// Stand-in of the host IDE's API.
package com.intellij.execution.junit

import com.intellij.execution.RunManager
import com.intellij.execution.actions.*
import com.intellij.execution.configurations.*
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement

abstract class JavaRunConfigurationProducerBase<T : ModuleBasedConfiguration<*, *>> {
  abstract fun getConfigurationFactory(): ConfigurationFactory
  protected abstract fun setupConfigurationFromContext(configuration: T, context: ConfigurationContext, sourceElement: Ref<PsiElement>): Boolean
  abstract fun isConfigurationFromContext(configuration: T, context: ConfigurationContext): Boolean
  abstract fun shouldReplace(self: ConfigurationFromContext, other: ConfigurationFromContext): Boolean
  protected fun setupConfigurationModule(context: ConfigurationContext, configuration: T) { configuration.configurationModule.module = context.module }

  /**
   * Whatever the setup puts in the Ref is dropped here; IntelliJ keeps it as the source element of
   * the ConfigurationFromContext.
   */
  @Suppress("UNCHECKED_CAST")
  fun createConfigurationFromContext(context: ConfigurationContext) =
    RunManager.getInstance(context.psiLocation.project).createConfiguration("", getConfigurationFactory())
      .takeIf { setupConfigurationFromContext(it.configuration as T, context, Ref(context.psiLocation)) }?.let { ConfigurationFromContext(it, this) }
}
