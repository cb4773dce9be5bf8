package com.intellij.micronaut.run

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.openapi.project.Project

class MnRunConfigurationType : ConfigurationType {
  override val id = "MicronautRunConfigurationType"

  override val configurationFactories: Array<ConfigurationFactory> = arrayOf(object : ConfigurationFactory(this) {
    override fun createTemplateConfiguration(project: Project) = MnRunConfiguration(project, this)
  })

  companion object {
    /** The instance the IDE registered from plugin.xml. */
    fun getInstance() = ConfigurationTypeUtil.findConfigurationType(MnRunConfigurationType::class.java)
  }
}
