// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package org.jetbrains.plugins.gradle.execution.build

import com.intellij.execution.*
import com.intellij.execution.application.ApplicationConfiguration
import com.intellij.execution.configurations.*
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.task.*

/** Runs an application configuration's main class as a Gradle task in its module's folder. */
abstract class GradleApplicationEnvironmentProvider {
  abstract fun isApplicable(task: ExecuteRunConfigurationTask): Boolean

  open fun createExecutionEnvironment(project: Project, executeRunConfigurationTask: ExecuteRunConfigurationTask, executor: Executor?): ExecutionEnvironment? {
    val profile = executeRunConfigurationTask.runProfile as? ApplicationConfiguration ?: return null
    val settings = ExternalSystemTaskExecutionSettings()
    settings.taskNames.add("${profile.getRunClass()}.main()")
    customiseTaskExecutionsSettings(settings, profile.configurationModule.module ?: return null)
    return ExecutionEnvironment(executor ?: DefaultRunExecutor(), RunnerAndConfigurationSettings(GradleRunConfiguration(project, profile.name, settings)), project)
  }

  open fun customiseTaskExecutionsSettings(taskSettings: ExternalSystemTaskExecutionSettings, module: Module) {
    taskSettings.externalProjectPath = module.dir.toString()
  }

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<GradleApplicationEnvironmentProvider>("org.jetbrains.plugins.gradle.executionEnvironmentProvider")
  }
}

/** A Gradle run: running it hands its [RunConfigurationTaskState] the target request, the target and the process. */
class GradleRunConfiguration(private val myProject: Project, private var myName: String, val settings: ExternalSystemTaskExecutionSettings) :
  UserDataHolderBase(), RunConfiguration {
  override fun getName() = myName
  override fun setName(name: String) { myName = name }
  override fun getProject() = myProject
  override fun getType() = null

  override fun getState(executor: Executor, environment: ExecutionEnvironment) = RunProfileState { _, _ ->
    val state = getUserData(RunConfigurationTaskState.KEY)
    val request = environment.targetEnvironmentRequest
    val indicator = TargetProgressIndicator()
    state?.prepareTargetEnvironmentRequest(request, indicator)
    state?.handleCreatedTargetEnvironment(request.prepareEnvironment(indicator), indicator)
    val handler = ProcessHandler(listOf("gradle", settings.scriptParameters) + settings.taskNames)
    ExecutionResult(ConsoleViewImpl(), handler).also { state?.processExecutionResult(handler, it.executionConsole) }
  }
}
