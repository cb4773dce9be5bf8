// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.task

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.target.*
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.util.Key

/** Kept on a build tool's run configuration; the run hands it the target request, the target and the process. */
interface RunConfigurationTaskState {
  fun prepareTargetEnvironmentRequest(request: TargetEnvironmentRequest, targetProgressIndicator: TargetProgressIndicator)
  fun handleCreatedTargetEnvironment(environment: TargetEnvironment, targetProgressIndicator: TargetProgressIndicator): String?
  fun processExecutionResult(handler: ProcessHandler, console: ExecutionConsole)

  companion object {
    @JvmField val KEY = Key.create<RunConfigurationTaskState>("RunConfigurationTaskState")
  }
}

class ExecuteRunConfigurationTask(val runProfile: Any)
