// Stand-in of the host IDE's API.
package com.intellij.execution.runners

import com.intellij.execution.*
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest

class ExecutionEnvironment(val executor: Executor, val runnerAndConfigurationSettings: RunnerAndConfigurationSettings?,
                           project: com.intellij.openapi.project.Project,
                           val targetEnvironmentRequest: TargetEnvironmentRequest = LocalTargetEnvironmentRequest())

interface ProgramRunner<S>

class DefaultProgramRunner : ProgramRunner<Any> {
  /**
   * Returns the executed state's result directly; the platform's execute returns nothing.
   */
  fun execute(environment: ExecutionEnvironment) =
    environment.runnerAndConfigurationSettings!!.configuration.getState(environment.executor, environment).execute(environment.executor, this)
}
