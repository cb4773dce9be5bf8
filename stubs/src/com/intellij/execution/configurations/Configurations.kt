// Stand-in of the host IDE's API.
package com.intellij.execution.configurations

import com.intellij.execution.*
import com.intellij.execution.runners.*
import com.intellij.openapi.project.Project

interface ConfigurationType {
  val id: String
  val configurationFactories: Array<ConfigurationFactory>
}

abstract class ConfigurationFactory(val type: ConfigurationType) { abstract fun createTemplateConfiguration(project: Project): RunConfiguration }

object ConfigurationTypeUtil {
  fun <T : ConfigurationType> findConfigurationType(cls: Class<T>): T =
    com.intellij.openapi.extensions.ExtensionPointName<ConfigurationType>("com.intellij.configurationType").extensionList.filterIsInstance(cls).single()
}

interface RunConfiguration : com.intellij.openapi.util.UserDataHolder {
  var name: String
  val type: ConfigurationType?
  fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState
}

abstract class RunConfigurationBase(override var name: String, override val type: ConfigurationType?) :
  com.intellij.openapi.util.UserDataHolderBase(), RunConfiguration

abstract class ModuleBasedConfiguration<M : JavaRunConfigurationModule, O>(name: String, configurationModule: M, factory: ConfigurationFactory) :
  RunConfigurationBase(name, factory.type) {
  @get:JvmName("configurationModule") val configurationModule = configurationModule
  fun getConfigurationModule() = configurationModule
  fun setModule(module: com.intellij.openapi.module.Module?) { configurationModule.module = module }
  val project get() = configurationModule.project
}

class JavaRunConfigurationModule(val project: Project) { var module: com.intellij.openapi.module.Module? = null }
fun interface RunProfileState { fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult }
class JavaParameters { val vmParametersList = ParametersList() }

class ParametersList {
  private val list = ArrayList<String>()
  fun addParametersString(text: String?) = text?.let { list += Regex("(\"[^\"]*\"|\\S)+").findAll(it).map { it.value.replace("\"", "") } }
  fun getPropertyValue(name: String) = list.lastOrNull { it == "-D$name" || it.startsWith("-D$name=") }?.substringAfter('=', "")
}
