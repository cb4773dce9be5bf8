// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.execution

import com.intellij.execution.configurations.*
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.psi.*
import com.intellij.psi.search.GlobalSearchScope
import java.util.concurrent.CopyOnWriteArrayList

open class ExecutionException(message: String) : Exception(message)

interface Executor

class DefaultRunExecutor : Executor

open class ExecutionResult(val executionConsole: ExecutionConsole, val processHandler: ProcessHandler)

class RunnerAndConfigurationSettings(val configuration: RunConfiguration) {
  val name: String get() = configuration.name
  fun setName(name: String) = configuration.setName(name)
}

@Service(Service.Level.PROJECT)
class RunManager(private val project: Project) {
  val allSettings: MutableList<RunnerAndConfigurationSettings> = CopyOnWriteArrayList()
  var selectedConfiguration: RunnerAndConfigurationSettings? = null

  fun createConfiguration(name: String, factory: ConfigurationFactory) =
    RunnerAndConfigurationSettings(factory.createTemplateConfiguration(project)).also { it.setName(name) }

  fun addConfiguration(settings: RunnerAndConfigurationSettings) { allSettings.add(settings) }

  /** Appends " (n)" to the name while another configuration has it. */
  fun setUniqueNameIfNeeded(settings: RunnerAndConfigurationSettings) {
    val base = settings.name
    var n = 0
    while (allSettings.any { it !== settings && it.name == settings.name }) settings.setName("$base (${++n})")
  }

  fun getConfigurationsList(type: ConfigurationType) = allSettings.map { it.configuration }.filter { it.getType() == type }

  companion object {
    @JvmStatic fun getInstance(project: Project): RunManager = project.getService(RunManager::class.java)
  }
}

object JavaExecutionUtil {
  /** The JVM name: nested classes joined with `$`. */
  @JvmStatic fun getRuntimeQualifiedName(psiClass: PsiClass): String? =
    psiClass.containingClass?.let { getRuntimeQualifiedName(it) + "$" + psiClass.name } ?: psiClass.qualifiedName

  @JvmStatic fun findMainClass(project: Project, mainClassName: String, scope: GlobalSearchScope): PsiClass? =
    JavaPsiFacade.getInstance(project).findClass(mainClassName.replace('$', '.'), scope)
}
