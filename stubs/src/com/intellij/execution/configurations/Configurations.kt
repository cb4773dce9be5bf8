// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.execution.configurations

import com.intellij.execution.*
import com.intellij.execution.runners.*
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

interface ConfigurationType {
  val id: String
  val configurationFactories: Array<ConfigurationFactory>
}

abstract class ConfigurationFactory(val type: ConfigurationType) {
  abstract fun createTemplateConfiguration(project: Project): RunConfiguration
}

object ConfigurationTypeUtil {
  /** The instance the host made from plugin.xml. */
  @JvmStatic fun <T : ConfigurationType> findConfigurationType(cls: Class<T>): T =
    ExtensionPointName<ConfigurationType>("com.intellij.configurationType").extensionList.filterIsInstance(cls).single()
}

open class RunConfigurationModule(val project: Project) {
  var module: Module? = null
}

class JavaRunConfigurationModule(project: Project) : RunConfigurationModule(project)

fun interface RunProfileState {
  fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult
}

class JavaParameters {
  var mainClass: String? = null
  val vmParametersList = ParametersList()
}

class ParametersList {
  val list = ArrayList<String>()

  /** Adds the parameters of a command-line text: split at blanks, a quoted part kept whole. */
  fun addParametersString(text: String?) {
    if (text != null) Regex("(\"[^\"]*\"|\\S)+").findAll(text).forEach { list.add(it.value.replace("\"", "")) }
  }

  /** The value of the last `-Dname=value` (empty for a bare `-Dname`), or null. */
  fun getPropertyValue(name: String) = list.lastOrNull { it == "-D$name" || it.startsWith("-D$name=") }?.substringAfter('=', "")
}
