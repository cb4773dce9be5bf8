/*
 * Creates Micronaut run configurations for Maven modules whose project depends on
 * io.micronaut:micronaut-core, when the project's autoCreateRunConfiguration setting is enabled.
 * There are two entry points. afterImport handles changed projects in one batch, and process
 * queues a post-processing task for a single module. Both paths reach createRunConfigurationsFor.
 * It delegates to MnRunConfigurationService with a lambda that resolves the main class from the
 * POM.
 */
package com.intellij.micronaut.run.maven

import com.intellij.micronaut.run.MnRunConfigurationService
import com.intellij.micronaut.settings.MicronautSettings
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import org.jetbrains.idea.maven.dom.MavenDomProjectProcessorUtils
import org.jetbrains.idea.maven.dom.MavenDomUtil
import org.jetbrains.idea.maven.importing.MavenAfterImportConfigurator
import org.jetbrains.idea.maven.importing.MavenImporter
import org.jetbrains.idea.maven.importing.MavenRootModelAdapter
import org.jetbrains.idea.maven.importing.hasChanges
import org.jetbrains.idea.maven.project.MavenProject
import org.jetbrains.idea.maven.project.MavenProjectChanges
import org.jetbrains.idea.maven.project.MavenProjectsProcessorTask
import org.jetbrains.idea.maven.project.MavenProjectsTree

class MnMavenImporter : MavenImporter("io.micronaut.build", "micronaut-maven-plugin"), MavenAfterImportConfigurator {

  /**
   * Applicability depends on the micronaut-core dependency, not on whether the
   * micronaut-maven-plugin named above is declared.
   */
  override fun isApplicable(mavenProject: MavenProject) =
    mavenProject.findDependencies("io.micronaut", "micronaut-core").isNotEmpty()

  override fun isMigratedToConfigurator() = true

  override fun afterImport(context: MavenAfterImportConfigurator.Context) {
    if (!MicronautSettings.getInstance(context.project).autoCreateRunConfiguration) {
      return
    }

    // Only projects reported as changed are kept, and each is paired with its first module. For
    // example, a project with modules [a, b] yields (project, a), while a project with no modules
    // is dropped.
    val applicableChangedProjectsWithModules = context.mavenProjectsWithModules
      .filter { it.hasChanges() && isApplicable(it.mavenProject) }
      .mapNotNull { projectWithModules ->
        projectWithModules.modules.firstOrNull()?.let { projectWithModules.mavenProject to it.module }
      }

    createRunConfigurationsFor(context.project, applicableChangedProjectsWithModules)
  }

  override fun process(
    modifiableModelsProvider: IdeModifiableModelsProvider, module: Module, rootModel: MavenRootModelAdapter,
    mavenModel: MavenProjectsTree, mavenProject: MavenProject, changes: MavenProjectChanges,
    mavenProjectToModuleName: MutableMap<MavenProject, String>, postTasks: MutableList<MavenProjectsProcessorTask>
  ) {
    if (!MicronautSettings.getInstance(module.project).autoCreateRunConfiguration) {
      return
    }

    // Creation is deferred to a post task. The task uses the project handed to it at run time and
    // the module captured here.
    postTasks.add(MavenProjectsProcessorTask { project, _, _, _ ->
      createRunConfigurationsFor(project, sequenceOf(mavenProject to module))
    })
  }

  private fun createRunConfigurationsFor(project: Project, mavenProjectWithModule: Sequence<Pair<MavenProject, Module>>) {
    for ((mavenProject, module) in mavenProjectWithModule) {
      // A blank plugin mainClass falls through to exec.mainClass. If the POM's DOM model or that
      // property cannot be found, the lambda yields null.
      MnRunConfigurationService.getInstance(project).createRunConfiguration(module) {
        // plugin's mainClass setting first, then the exec.mainClass property of the POM
        findConfigValue(mavenProject,
          "mainClass")?.takeIf { it.isNotEmpty() }
        ?: MavenDomUtil.getMavenDomProjectModel(project, mavenProject.file)
          ?.let { MavenDomProjectProcessorUtils.searchProperty("exec.mainClass", it, project)?.value?.trimmedText }
      }
    }
  }
}
