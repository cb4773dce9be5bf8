// Stand-in of the host IDE's API.
package com.intellij.execution.application

import com.intellij.execution.*
import com.intellij.execution.configurations.*
import com.intellij.execution.runners.*
import com.intellij.execution.target.*
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.psi.*

object ApplicationConfigurationType {
  fun getMainClass(element: PsiElement?) = generateSequence(element) { it.parent }.filterIsInstance<PsiClass>().firstOrNull { c ->
    c.methods.any { it.name == "main" && it.hasModifierProperty(PsiModifier.STATIC) && it.hasModifierProperty(PsiModifier.PUBLIC) }
  }
}

abstract class ApplicationConfiguration(name: String, project: com.intellij.openapi.project.Project, factory: ConfigurationFactory) :
  ModuleBasedConfiguration<JavaRunConfigurationModule, Any>(name, JavaRunConfigurationModule(project), factory), CommonJavaRunConfigurationParameters {
  @set:JvmName("assignMainClassName") var mainClassName: String? = null
  fun setMainClassName(value: String?) { mainClassName = value }
  var vmParameters: String? = null
  val isProvidedScopeIncluded = false
  fun getRunClass() = mainClassName
  fun suggestedName() = mainClassName!!.substringAfterLast('.')
  fun setGeneratedName() { name = suggestedName() }
}

open class ApplicationCommandLineState<T : ApplicationConfiguration>(protected val myConfiguration: T, private val environment: ExecutionEnvironment) :
  RunProfileState {
  val javaParameters by lazy { JavaParameters().also { com.intellij.execution.util.JavaParametersUtil.configureConfiguration(it, myConfiguration) } }

  open fun isProvidedScopeIncluded() = false
  open fun prepareTargetEnvironmentRequest(request: TargetEnvironmentRequest, targetProgressIndicator: TargetProgressIndicator) {}
  open fun handleCreatedTargetEnvironment(environment: TargetEnvironment, targetProgressIndicator: TargetProgressIndicator) {}
  open fun <R> prepareTargetToCommandExecution(env: ExecutionEnvironment, logger: Logger, logFailureMessage: String?,
    afterPreparation: ThrowableComputable<out R, out ExecutionException>) = org.jetbrains.concurrency.Promise(afterPreparation.compute())

  /**
   * Starts no process: after calling the target hooks in order it returns a new ProcessHandler and
   * console, whereas IntelliJ launches the Java process on the target.
   */
  override fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult {
    val request = environment.targetEnvironmentRequest
    prepareTargetEnvironmentRequest(request, TargetProgressIndicator())
    handleCreatedTargetEnvironment(request.prepareEnvironment(), TargetProgressIndicator())
    return ExecutionResult(com.intellij.execution.impl.ConsoleViewImpl(),
      prepareTargetToCommandExecution(environment, Logger.getInstance(javaClass), null) { com.intellij.execution.process.ProcessHandler() }.value)
  }
}
