// Stand-in of the host IDE's API.
package com.intellij.task

import com.intellij.execution.target.*

interface RunConfigurationTaskState {
  fun prepareTargetEnvironmentRequest(request: TargetEnvironmentRequest, targetProgressIndicator: TargetProgressIndicator)
  fun handleCreatedTargetEnvironment(environment: TargetEnvironment, targetProgressIndicator: TargetProgressIndicator): String?
  fun processExecutionResult(handler: com.intellij.execution.process.ProcessHandler, console: com.intellij.execution.ui.ExecutionConsole)

  companion object { val KEY = com.intellij.openapi.util.Key<RunConfigurationTaskState>("RunConfigurationTaskState") }
}

class ExecuteRunConfigurationTask(val runProfile: Any)
