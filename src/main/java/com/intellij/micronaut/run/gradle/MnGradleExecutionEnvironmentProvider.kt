/*
 * Supplies the Gradle-backed execution environment for MnRunConfiguration runs, but only while the
 * advanced setting "micronaut.run.using.gradle" is on. The Gradle superclass builds the
 * environment, and this class then adds Java parameters derived from the Micronaut run
 * configuration. Those parameters are wrapped in an MnRunConfigurationTaskState and stored as user
 * data on the generated configuration. Before the base customisation runs, task settings also get
 * an explicit Gradle settings-file parameter.
 */
package com.intellij.micronaut.run.gradle

import com.intellij.execution.Executor
import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.util.JavaParametersUtil
import com.intellij.micronaut.run.MnRunConfiguration
import com.intellij.micronaut.run.MnRunConfigurationTaskState
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings
import com.intellij.openapi.module.Module
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.task.ExecuteRunConfigurationTask
import com.intellij.task.RunConfigurationTaskState
import org.jetbrains.plugins.gradle.execution.GradleRunnerUtil
import org.jetbrains.plugins.gradle.execution.build.GradleApplicationEnvironmentProvider

class MnGradleExecutionEnvironmentProvider : GradleApplicationEnvironmentProvider() {
  override fun isApplicable(task: ExecuteRunConfigurationTask): Boolean =
    task.runProfile is MnRunConfiguration

  override fun createExecutionEnvironment(
    project: Project,
    executeRunConfigurationTask: ExecuteRunConfigurationTask,
    executor: Executor?
  ): ExecutionEnvironment? {
    // If the setting is off, null is returned before the superclass builds any Gradle environment.
    if (!AdvancedSettings.getBoolean("micronaut.run.using.gradle")) {
      return null
    }

    val environment = super.createExecutionEnvironment(project, executeRunConfigurationTask, executor)

    // This cast repeats the isApplicable check, so a non-Micronaut profile gets the superclass
    // result unchanged.
    val runConfiguration = executeRunConfigurationTask.runProfile as? MnRunConfiguration ?: return environment

    val externalSystemConfiguration = environment?.runnerAndConfigurationSettings?.configuration as? UserDataHolder

    if (externalSystemConfiguration != null) {
      // The parameters are computed once, at this point; the lambda below hands back this same
      // object on every call.
      val params = JavaParameters().also { params ->
        JavaParametersUtil.configureConfiguration(params, runConfiguration)
      }
      // The state is attached only when the generated configuration is a UserDataHolder, and it
      // goes under the shared RunConfigurationTaskState.KEY.
      externalSystemConfiguration.putUserData(RunConfigurationTaskState.KEY, MnRunConfigurationTaskState(runConfiguration, true) {
        params
      })
    }

    return environment
  }

  override fun customiseTaskExecutionsSettings(taskSettings: ExternalSystemTaskExecutionSettings, module: Module) {
    // The settings-file parameter is added before the superclass customises the same task
    // settings.
    GradleRunnerUtil.addExplicitSettingsFileParameter(module, taskSettings)
    super.customiseTaskExecutionsSettings(taskSettings, module)
  }
}
