// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.execution.application

import com.intellij.execution.*
import com.intellij.execution.configurations.*
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.*
import com.intellij.execution.target.*
import com.intellij.execution.util.JavaParametersUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.psi.*
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.resolvedPromise

object ApplicationConfigurationType {
  /** The innermost class around [element], itself included, with a `public static main`. */
  @JvmStatic fun getMainClass(element: PsiElement?): PsiClass? = generateSequence(element) { it.parent }.filterIsInstance<PsiClass>()
    .firstOrNull { c -> c.methods.any { it.name == "main" && it.hasModifierProperty(PsiModifier.STATIC) && it.hasModifierProperty(PsiModifier.PUBLIC) } }
}

/**
 * Runs on the environment's target: the request is prepared and made into a target environment, then
 * the process (holding the command line; no JVM is started) is made once the target is prepared.
 */
open class ApplicationCommandLineState<T : ApplicationConfiguration>(protected val myConfiguration: T, val environment: ExecutionEnvironment) : RunProfileState {
  val javaParameters by lazy { JavaParameters().also { it.mainClass = myConfiguration.getRunClass(); JavaParametersUtil.configureConfiguration(it, myConfiguration) } }
  private var commandLine = emptyList<String>()

  open fun isProvidedScopeIncluded() = false

  open fun prepareTargetEnvironmentRequest(request: TargetEnvironmentRequest, targetProgressIndicator: TargetProgressIndicator) {
    commandLine = listOf("java") + javaParameters.vmParametersList.list + listOfNotNull(javaParameters.mainClass)
  }

  open fun handleCreatedTargetEnvironment(environment: TargetEnvironment, targetProgressIndicator: TargetProgressIndicator) {}

  open fun <R> prepareTargetToCommandExecution(env: ExecutionEnvironment, logger: Logger, logFailureMessage: String?,
                                               afterPreparation: ThrowableComputable<out R, out ExecutionException>): Promise<R> =
    resolvedPromise(afterPreparation.compute())

  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult {
    val request = environment.targetEnvironmentRequest
    val indicator = TargetProgressIndicator()
    prepareTargetEnvironmentRequest(request, indicator)
    handleCreatedTargetEnvironment(request.prepareEnvironment(indicator), indicator)
    val handler = prepareTargetToCommandExecution(environment, Logger.getInstance(javaClass), null,
                                                  ThrowableComputable<ProcessHandler, ExecutionException> { ProcessHandler(commandLine) })
    return ExecutionResult(ConsoleViewImpl(), handler.blockingGet(0)!!)
  }
}
