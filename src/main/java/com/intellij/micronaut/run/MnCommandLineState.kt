/*
 * Runs a Micronaut run configuration as an ordinary Java application launch, routing each stage of
 * target handling through one MnRunConfigurationTaskState. The task state sees the environment
 * request before the base class fills it in. It sees the created environment after the base class
 * has handled it. Its post-target step runs just before the caller's computation. Once the base
 * class has started execution, it receives the process handler and console.
 */
package com.intellij.micronaut.run

import com.intellij.execution.ExecutionException
import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.application.ApplicationCommandLineState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetEnvironmentRequest
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.ThrowableComputable
import org.jetbrains.concurrency.Promise

/**
 * Command line state for Micronaut run configuration. Delegates target environment preparation to the task state.
 */
class MnCommandLineState(configuration: MnRunConfiguration, environment: ExecutionEnvironment) : ApplicationCommandLineState<MnRunConfiguration>(
    configuration, environment
) {

  /**
   * The third argument is a bound reference to this state's javaParameters, so the parameters are
   * read when the task state invokes it, not when this field is initialised.
   */
  private val taskState = MnRunConfigurationTaskState(myConfiguration, false, this::javaParameters)

  override fun isProvidedScopeIncluded(): Boolean {
    return myConfiguration.isProvidedScopeIncluded
  }

  override fun <T : Any?> prepareTargetToCommandExecution(env: ExecutionEnvironment,
                                                          logger: Logger,
                                                          logFailureMessage: String?,
                                                          afterPreparation: ThrowableComputable<out T, out ExecutionException>
  ): Promise<T> {
    // Wraps the caller's computation so taskState.prepareAfterTarget runs first inside the same
    // preparation promise; if it throws, afterPreparation is never computed.
    return super.prepareTargetToCommandExecution(env, logger, logFailureMessage, ThrowableComputable {
      taskState.prepareAfterTarget()
      afterPreparation.compute()
    })
  }

  override fun prepareTargetEnvironmentRequest(request: TargetEnvironmentRequest,
                                               targetProgressIndicator: TargetProgressIndicator
  ) {
    // The task state adjusts the request before the base class adds its own setup to it.
    taskState.prepareTargetEnvironmentRequest(request, targetProgressIndicator)
    super.prepareTargetEnvironmentRequest(request, targetProgressIndicator)
  }

  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult {
    // The base class must start the process first so that a process handler and console exist to
    // hand over; the result is returned unchanged.
    val result = super.execute(executor, runner)
    taskState.processExecutionResult(result.processHandler, result.executionConsole)
    return result
  }

  override fun handleCreatedTargetEnvironment(environment: TargetEnvironment, targetProgressIndicator: TargetProgressIndicator) {
    // The reverse of the request order: base-class handling of the new environment completes
    // before the task state sees it.
    super.handleCreatedTargetEnvironment(environment, targetProgressIndicator)
    taskState.handleCreatedTargetEnvironment(environment, targetProgressIndicator)
  }

}
