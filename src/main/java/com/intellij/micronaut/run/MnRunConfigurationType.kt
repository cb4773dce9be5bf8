/*
 * Registers the Micronaut run configuration type with one factory whose template configurations
 * are MnRunConfiguration instances.
 */
package com.intellij.micronaut.run

import com.intellij.execution.configurations.*
import com.intellij.openapi.project.Project

class MnRunConfigurationType : ConfigurationType {
  override val id = "MicronautRunConfigurationType"

  override val configurationFactories: Array<ConfigurationFactory> = arrayOf(object : ConfigurationFactory(this) {
    override fun createTemplateConfiguration(project: Project) = MnRunConfiguration(project, this)
  })

  companion object {
    // Looks the type up among the platform's registered configuration types.
    fun getInstance() = ConfigurationTypeUtil.findConfigurationType(MnRunConfigurationType::class.java)
  }
}
