/*
 * Adds a Micronaut run configuration for a module when a named application class is a main class
 * in that module. It does nothing if a Micronaut configuration for that class already belongs to
 * the module or to a module gathered by ModuleUtilCore.collectModulesDependsOn. Outside unit
 * tests, the check and creation run as a non-blocking read action in smart mode. This work runs on
 * a single-thread pool owned by the service, expires with the service or the module, and is
 * coalesced per module. In unit tests it runs synchronously inside a read action. Disposing the
 * service shuts the pool down.
 */
package com.intellij.micronaut.run

import com.intellij.execution.JavaExecutionUtil
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.JavaRunConfigurationModule
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.ExecutorService
import java.util.function.Supplier

/**
 * Creates run configurations for suitable modules.
 */
class MnRunConfigurationService : Disposable {

  /**
   * A bound of one thread means queued creations run one at a time, so two requests cannot both
   * see no configuration and both add one.
   */
  private val executorService: ExecutorService =
    AppExecutorUtil.createBoundedApplicationPoolExecutor(MnRunConfigurationService::class.java.simpleName + " Pool", 1)

  companion object {

    private val LOG = Logger.getInstance(MnRunConfigurationService::class.java)
    val SERVER_CONFIGURATION_KEY = Key.create<MnServerConfiguration>("MICRONAUT_SERVER_CONFIGURATION")

    fun getInstance(project: Project): MnRunConfigurationService =
      project.getService(MnRunConfigurationService::class.java)
  }

  fun createRunConfiguration(module: Module, applicationClassSupplier: Supplier<String?>?) {
    // Running synchronously here means the configuration already exists when the call returns.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      ApplicationManager.getApplication().runReadAction { doCreateRunConfiguration(module, applicationClassSupplier) }
    }
    else {
      // coalesceBy keyed on this class and the module means a newer request for the same module
      // supersedes a still-pending one.
      ReadAction
        .nonBlocking { doCreateRunConfiguration(module, applicationClassSupplier) }
        .inSmartMode(module.getProject())
        .expireWith(this)
        .expireWith(module)
        .coalesceBy(MnRunConfigurationService::class.java, module)
        .submit(executorService)
    }
  }

  private fun doCreateRunConfiguration(module: Module, applicationClassSupplier: Supplier<String?>?) {
    // The supplier is evaluated inside the read action; a null supplier or a null class name ends
    // the work silently.
    val applicationClass = applicationClassSupplier?.get() ?: return
    // The false argument leaves test sources out of the module scope, so a main class found only
    // in tests does not qualify.
    if (JavaExecutionUtil.findMainClass(module.getProject(), applicationClass, module.getModuleScope(false)) == null) {
      return
    }
    if (!hasMnRunConfiguration(module, applicationClass)) {
      doCreateRunConfiguration(module, applicationClass)
    }
  }

  private fun hasMnRunConfiguration(module: Module, applicationClass: String): Boolean {
    val project = module.getProject()
    val allConfigs = RunManager.getInstance(project)
      .getConfigurationsList(MnRunConfigurationType.getInstance())
      .filterIsInstance<MnRunConfiguration>()
    for (config in allConfigs) {
      if (applicationClass == config.getRunClass()) {
        // Configurations without a module are skipped even if their class name matches.
        val configModule = (config.configurationModule as JavaRunConfigurationModule).module ?: continue
        if (configModule == module) {
          return true
        }
        // The module set is rebuilt for each matching configuration; it is gathered from this
        // module, not from the configuration's module.
        val reachableModules: MutableSet<Module> = HashSet()
        ModuleUtilCore.collectModulesDependsOn(module, reachableModules)
        if (reachableModules.contains(configModule)) {
          return true
        }
      }
    }
    return false
  }

  override fun dispose() {
    // Any pending or running creation is abandoned when the service is disposed.
    executorService.shutdownNow()
  }

  private fun doCreateRunConfiguration(module: Module, applicationClass: String) {
    try {
      val project = module.getProject()
      val runManager = RunManager.getInstance(project)
      // Created with an empty name, which is replaced by the suggested name just below.
      val settings = runManager.createConfiguration(
        "",
        MnRunConfigurationType.getInstance().configurationFactories[0]
      )
      val newRunConfig = settings.configuration as MnRunConfiguration
      newRunConfig.setModule(module)
      newRunConfig.mainClassName = applicationClass
      settings.setName(newRunConfig.suggestedName())
      newRunConfig.setGeneratedName()
      // Adds a suffix when the suggested name clashes with an existing configuration.
      runManager.setUniqueNameIfNeeded(settings)
      runManager.addConfiguration(settings)
      // The new configuration becomes selected only when it is the project's sole configuration,
      // so an existing selection is never changed.
      if (runManager.allSettings.size == 1) {
        runManager.selectedConfiguration = settings
      }
    }
    catch (e: ProcessCanceledException) {
      // Cancellation is rethrown so the non-blocking read action can stop or restart; any other
      // failure is logged and does not reach the caller.
      throw e
    }
    catch (t: Throwable) {
      LOG.error("Error creating Micronaut run configuration for module ${module.name}", t)
    }
  }
}
