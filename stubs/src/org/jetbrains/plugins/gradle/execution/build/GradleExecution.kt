// Stand-in of the host IDE's API.
package org.jetbrains.plugins.gradle.execution.build

import com.intellij.execution.*
import com.intellij.execution.configurations.*
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.task.*

abstract class GradleApplicationEnvironmentProvider {
  abstract fun isApplicable(task: ExecuteRunConfigurationTask): Boolean
  open fun customiseTaskExecutionsSettings(taskSettings: ExternalSystemTaskExecutionSettings, module: Module) {}
  open fun createExecutionEnvironment(project: Project, executeRunConfigurationTask: ExecuteRunConfigurationTask, executor: Executor?): ExecutionEnvironment? {
    val profile = executeRunConfigurationTask.runProfile as com.intellij.execution.application.ApplicationConfiguration
    // The settings customised here are thrown away, so nothing a provider puts in them reaches the
    // returned environment, unlike the Gradle support, which runs its task with them.
    customiseTaskExecutionsSettings(ExternalSystemTaskExecutionSettings(), profile.configurationModule.module!!)
    return ExecutionEnvironment(executor ?: DefaultRunExecutor(), RunnerAndConfigurationSettings(GradleRunConfiguration(profile.name)), project)
  }

  companion object {
    val EP_NAME = com.intellij.openapi.extensions.ExtensionPointName<GradleApplicationEnvironmentProvider>("org.jetbrains.plugins.gradle.executionEnvironmentProvider")
  }
}

class GradleRunConfiguration(name: String) : RunConfigurationBase(name, null) {
  /**
   * Runs no Gradle build: it only calls the task state's three hooks in order and returns an empty
   * console and process handler.
   */
  override fun getState(executor: Executor, environment: ExecutionEnvironment) = RunProfileState { _, _ ->
    val state = getUserData(RunConfigurationTaskState.KEY)
    val request = environment.targetEnvironmentRequest
    state?.prepareTargetEnvironmentRequest(request, TargetProgressIndicator())
    state?.handleCreatedTargetEnvironment(request.prepareEnvironment(), TargetProgressIndicator())
    ExecutionResult(com.intellij.execution.impl.ConsoleViewImpl(), com.intellij.execution.process.ProcessHandler())
      .also { state?.processExecutionResult(it.processHandler, it.executionConsole) }
  }
}
