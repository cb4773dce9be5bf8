// Stand-in of the host IDE's API.
package com.intellij.execution

import com.intellij.execution.configurations.*
import com.intellij.openapi.components.*
import com.intellij.openapi.project.Project
import com.intellij.psi.*

class ExecutionException : Exception()
interface Executor
class DefaultRunExecutor : Executor
interface CommonJavaRunConfigurationParameters
class ExecutionResult(val executionConsole: com.intellij.execution.ui.ExecutionConsole, val processHandler: com.intellij.execution.process.ProcessHandler)

class RunnerAndConfigurationSettings(val configuration: RunConfiguration) {
  val name get() = configuration.name
  fun setName(name: String) { configuration.name = name }
}

@Service(Service.Level.PROJECT)
class RunManager(private val project: Project) {
  val allSettings = java.util.concurrent.CopyOnWriteArrayList<RunnerAndConfigurationSettings>()
  var selectedConfiguration: RunnerAndConfigurationSettings? = null

  fun createConfiguration(name: String, factory: ConfigurationFactory) =
    RunnerAndConfigurationSettings(factory.createTemplateConfiguration(project)).also { it.setName(name) }
  /**
   * Only appends to the list; IntelliJ's RunManager also tells its listeners that a configuration
   * was added.
   */
  fun addConfiguration(settings: RunnerAndConfigurationSettings) = allSettings.add(settings)
  fun getConfigurationsList(type: ConfigurationType) = allSettings.map { it.configuration }.filter { it.type == type }
  fun setUniqueNameIfNeeded(settings: RunnerAndConfigurationSettings) {
    val base = settings.name
    var n = 0
    while (allSettings.any { it !== settings && it.name == settings.name }) settings.setName("$base (${++n})")
  }

  companion object { fun getInstance(project: Project) = project.service<RunManager>() }
}

object JavaExecutionUtil {
  fun getRuntimeQualifiedName(psiClass: PsiClass): String? =
    psiClass.containingClass?.let { getRuntimeQualifiedName(it) + "$" + psiClass.name } ?: psiClass.qualifiedName
  fun findMainClass(project: Project, mainClassName: String, scope: com.intellij.psi.search.GlobalSearchScope) =
    JavaPsiFacade.getInstance(project).findClass(mainClassName.replace('$', '.'), scope)
}
