// Stand-in of the host IDE's API.
package com.intellij.execution.configurations

import com.intellij.execution.*
import com.intellij.execution.runners.*
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder

interface ConfigurationType {
  val id: String
  val configurationFactories: Array<ConfigurationFactory>
}

abstract class ConfigurationFactory(val type: ConfigurationType) {
  abstract fun createTemplateConfiguration(project: Project): RunConfiguration
}

object ConfigurationTypeUtil {
  fun <T : ConfigurationType> findConfigurationType(cls: Class<T>): T =
    ExtensionPointName<ConfigurationType>("com.intellij.configurationType").extensionList.filterIsInstance(cls).single()
}

interface RunConfiguration : UserDataHolder {
  var name: String
  val type: ConfigurationType?
  fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState
}

class JavaRunConfigurationModule(val project: Project) {
  var module: Module? = null
}

fun interface RunProfileState {
  fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult
}

class JavaParameters {
  val vmParametersList = ParametersList()
}

class ParametersList {
  private val list = ArrayList<String>()

  /** Splits at blanks; a quoted part stays whole. */
  fun addParametersString(text: String?) = text?.let { Regex("(\"[^\"]*\"|\\S)+").findAll(it).forEach { list.add(it.value.replace("\"", "")) } }

  /** The value of the last `-Dname=value` (empty for a bare `-Dname`), or null. */
  fun getPropertyValue(name: String) = list.lastOrNull { it == "-D$name" || it.startsWith("-D$name=") }?.substringAfter('=', "")
}
