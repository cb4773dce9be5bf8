// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package org.jetbrains.idea.maven.project

import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.idea.maven.importing.*
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

internal fun readXml(file: VirtualFile): Element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.nioPath.toFile()).documentElement

internal fun Element.children(name: String) = (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == name }

internal fun Element.child(name: String) = children(name).firstOrNull()

private fun Element.isArtifact(groupId: String, artifactId: String) = child("groupId")?.textContent == groupId && child("artifactId")?.textContent == artifactId

/** A Maven project as its pom.xml declares it. */
class MavenProject(val file: VirtualFile) {
  private val pom = readXml(file)

  fun findDependencies(groupId: String, artifactId: String) =
    pom.child("dependencies")?.children("dependency").orEmpty().filter { it.isArtifact(groupId, artifactId) }

  /** The `<configuration>` of a build plugin. */
  fun getPluginConfiguration(groupId: String, artifactId: String) =
    pom.child("build")?.child("plugins")?.children("plugin")?.firstOrNull { it.isArtifact(groupId, artifactId) }?.child("configuration")
}

class MavenProjectChanges(private val changed: Boolean) {
  fun hasChanges() = changed
}

class MavenProjectsTree

fun interface MavenProjectsProcessorTask {
  fun perform(project: Project, embeddersManager: Any?, console: Any?, indicator: Any?)
}

@Service(Service.Level.PROJECT)
class MavenProjectsManager(private val project: Project) {
  private val imported = HashMap<Module, String>()

  /**
   * Reads each module's pom.xml (changed when its text is not that of the last import); for the changed
   * ones calls the applicable importers' `process`, then runs their post tasks; then every after-import configurator.
   */
  fun importProjects() {
    val read = project.modules.mapNotNull { m -> VirtualFile.local(m.dir).findChild("pom.xml")?.let { m to MavenProject(it) } }
    val changes = read.associate { (m, p) -> p to MavenProjectChanges(p.file.readText().let { imported.put(m, it) != it }) }
    val postTasks = ArrayList<MavenProjectsProcessorTask>()
    for (importer in ExtensionPointName<MavenImporter>("org.jetbrains.idea.maven.importer").extensionList) {
      for ((m, p) in read.filter { changes.getValue(it.second).hasChanges() && importer.isApplicable(it.second) }) {
        importer.process(IdeModifiableModelsProvider(), m, MavenRootModelAdapter(), MavenProjectsTree(), p, changes.getValue(p),
                         read.associate { it.second to it.first.name }.toMutableMap(), postTasks)
      }
    }
    postTasks.forEach { it.perform(project, null, null, null) }
    val context = MavenAfterImportConfigurator.Context(project, read.asSequence().map { (m, p) ->
      MavenProjectWithModules(p, changes.getValue(p), listOf(ModuleWithType(m))) })
    ExtensionPointName<MavenAfterImportConfigurator>("org.jetbrains.idea.maven.afterImportConfigurator").extensionList.forEach { it.afterImport(context) }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): MavenProjectsManager = project.getService(MavenProjectsManager::class.java)
  }
}
