// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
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
  open fun shouldReplace(self: ConfigurationFromContext, other: ConfigurationFromContext) = false

  protected fun setupConfigurationModule(context: ConfigurationContext, configuration: T): Boolean {
    configuration.configurationModule.module = context.module ?: return false
    return true
  }

  /** A new configuration set up from the context, or null where this producer does not apply. */
  fun createConfigurationFromContext(context: ConfigurationContext): ConfigurationFromContext? {
    val settings = RunManager.getInstance(context.project).createConfiguration("", getConfigurationFactory())
    val source = Ref(context.psiLocation)
    @Suppress("UNCHECKED_CAST")
    return if (setupConfigurationFromContext(settings.configuration as T, context, source)) ConfigurationFromContext(settings, source.get()!!, this) else null
  }
}
