// Stand-in of the host IDE's API.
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

object ApplicationConfigurationType {
  /** The innermost class around [element], itself included, with a `public static main`. */
  fun getMainClass(element: PsiElement?) = generateSequence(element) { it.parent }.filterIsInstance<PsiClass>().firstOrNull { c ->
    c.methods.any { it.name == "main" && it.hasModifierProperty(PsiModifier.STATIC) && it.hasModifierProperty(PsiModifier.PUBLIC) }
  }
}

open class ApplicationCommandLineState<T : ApplicationConfiguration>(protected val myConfiguration: T, private val environment: ExecutionEnvironment) :
  RunProfileState {
  val javaParameters by lazy { JavaParameters().also { JavaParametersUtil.configureConfiguration(it, myConfiguration) } }

  open fun isProvidedScopeIncluded() = false
  open fun prepareTargetEnvironmentRequest(request: TargetEnvironmentRequest, targetProgressIndicator: TargetProgressIndicator) {}
  open fun handleCreatedTargetEnvironment(environment: TargetEnvironment, targetProgressIndicator: TargetProgressIndicator) {}
  open fun <R> prepareTargetToCommandExecution(env: ExecutionEnvironment, logger: Logger, logFailureMessage: String?,
                                               afterPreparation: ThrowableComputable<out R, out ExecutionException>) = Promise(afterPreparation.compute())

  /** Prepares the target request, makes the target, then the process (none is started). */
  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult {
    val request = environment.targetEnvironmentRequest
    prepareTargetEnvironmentRequest(request, TargetProgressIndicator())
    handleCreatedTargetEnvironment(request.prepareEnvironment(), TargetProgressIndicator())
    val handler = prepareTargetToCommandExecution(environment, Logger.getInstance(javaClass), null, ThrowableComputable { ProcessHandler() }).value
    return ExecutionResult(ConsoleViewImpl(), handler)
  }
}
