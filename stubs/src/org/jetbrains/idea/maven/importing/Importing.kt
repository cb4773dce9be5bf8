// Stand-in of the host IDE's API.
package org.jetbrains.idea.maven.importing

import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import org.jetbrains.idea.maven.project.*

class MavenRootModelAdapter

abstract class MavenImporter(private val pluginGroupId: String, private val pluginArtifactId: String) {
  /**
   * This is abstract here, while the IDE's MavenImporter by default applies when the project
   * declares the importer's plugin.
   */
  abstract fun isApplicable(mavenProject: MavenProject): Boolean
  abstract fun isMigratedToConfigurator(): Boolean
  abstract fun process(modifiableModelsProvider: IdeModifiableModelsProvider, module: Module, rootModel: MavenRootModelAdapter,
                       mavenModel: MavenProjectsTree, mavenProject: MavenProject, changes: MavenProjectChanges,
                       mavenProjectToModuleName: MutableMap<MavenProject, String>, postTasks: MutableList<MavenProjectsProcessorTask>)

  protected fun findConfigValue(mavenProject: MavenProject, path: String) = mavenProject.getPluginConfiguration(pluginGroupId, pluginArtifactId)
    ?.let { mavenProject.find(path.replace('.', '/'), it).firstOrNull() }?.textContent?.trim()
}

interface MavenAfterImportConfigurator {
  fun afterImport(context: Context)
  class Context(val project: Project, val mavenProjectsWithModules: Sequence<MavenProjectWithModules>)
}

class ModuleWithType(val module: Module)
class MavenProjectWithModules(val mavenProject: MavenProject, val changes: MavenProjectChanges, val modules: List<ModuleWithType>)
fun MavenProjectWithModules.hasChanges() = changes.hasChanges
