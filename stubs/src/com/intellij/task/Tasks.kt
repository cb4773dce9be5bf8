// Stand-in of the host IDE's API.
package com.intellij.task

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.target.*
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.util.Key

interface RunConfigurationTaskState {
  fun prepareTargetEnvironmentRequest(request: TargetEnvironmentRequest, targetProgressIndicator: TargetProgressIndicator)
  fun handleCreatedTargetEnvironment(environment: TargetEnvironment, targetProgressIndicator: TargetProgressIndicator): String?
  fun processExecutionResult(handler: ProcessHandler, console: ExecutionConsole)

  companion object {
    val KEY = Key<RunConfigurationTaskState>("RunConfigurationTaskState")
  }
}

class ExecuteRunConfigurationTask(val runProfile: Any)
