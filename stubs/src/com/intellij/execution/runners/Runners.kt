// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.execution.runners

import com.intellij.execution.*
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.local.LocalTargetEnvironmentRequest
import com.intellij.openapi.project.Project

class ExecutionEnvironment(val executor: Executor, val runnerAndConfigurationSettings: RunnerAndConfigurationSettings?, val project: Project,
                           val targetEnvironmentRequest: TargetEnvironmentRequest = LocalTargetEnvironmentRequest())

interface ProgramRunner<S>

class DefaultProgramRunner : ProgramRunner<Any> {
  /** Runs the environment's configuration: its state executed with this runner. */
  fun execute(environment: ExecutionEnvironment) =
    environment.runnerAndConfigurationSettings!!.configuration.getState(environment.executor, environment).execute(environment.executor, this)
}
