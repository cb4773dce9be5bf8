// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package org.jetbrains.idea.maven.importing

import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import org.jetbrains.idea.maven.project.*

class MavenRootModelAdapter

/** Imports what a Maven build plugin configures. */
abstract class MavenImporter(private val pluginGroupId: String, private val pluginArtifactId: String) {
  open fun isApplicable(mavenProject: MavenProject) = mavenProject.getPluginConfiguration(pluginGroupId, pluginArtifactId) != null
  open fun isMigratedToConfigurator() = false

  open fun process(
    modifiableModelsProvider: IdeModifiableModelsProvider, module: Module, rootModel: MavenRootModelAdapter,
    mavenModel: MavenProjectsTree, mavenProject: MavenProject, changes: MavenProjectChanges,
    mavenProjectToModuleName: MutableMap<MavenProject, String>, postTasks: MutableList<MavenProjectsProcessorTask>
  ) {}

  /** The text at a dot-separated [path] in the plugin's `<configuration>`. */
  protected fun findConfigValue(mavenProject: MavenProject, path: String) =
    path.split('.').fold(mavenProject.getPluginConfiguration(pluginGroupId, pluginArtifactId)) { e, name -> e?.child(name) }?.textContent?.trim()
}

interface MavenAfterImportConfigurator {
  fun afterImport(context: Context)

  class Context(val project: Project, val mavenProjectsWithModules: Sequence<MavenProjectWithModules>)
}

class ModuleWithType(val module: Module)

class MavenProjectWithModules(val mavenProject: MavenProject, val changes: MavenProjectChanges, val modules: List<ModuleWithType>)

fun MavenProjectWithModules.hasChanges() = changes.hasChanges()
