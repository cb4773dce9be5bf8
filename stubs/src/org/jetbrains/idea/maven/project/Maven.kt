// Stand-in of the host IDE's API.
package org.jetbrains.idea.maven.project

import com.intellij.openapi.components.*
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.idea.maven.importing.*
import org.w3c.dom.*
import javax.xml.xpath.*

class MavenProject(val file: VirtualFile) {
  private val pom = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.nioPath.toFile()).documentElement

  internal fun find(path: String, node: Node = pom) =
    (XPathFactory.newInstance().newXPath().evaluate(path, node, XPathConstants.NODESET) as NodeList).let { List(it.length, it::item) }
  fun findDependencies(groupId: String, artifactId: String) = find("dependencies/dependency[groupId='$groupId' and artifactId='$artifactId']")
  fun getPluginConfiguration(groupId: String, artifactId: String) =
    find("build/plugins/plugin[groupId='$groupId' and artifactId='$artifactId']/configuration").firstOrNull()
}

class MavenProjectChanges(val hasChanges: Boolean)
class MavenProjectsTree
fun interface MavenProjectsProcessorTask { fun perform(project: Project, embeddersManager: Any?, console: Any?, indicator: Any?) }

@Service(Service.Level.PROJECT)
class MavenProjectsManager(private val project: Project) {
  fun importProjects() {
    val read = project.modules.mapNotNull { m -> VirtualFile.local(m.dir).findFileByRelativePath("pom.xml")?.let { MavenProject(it) to m } }
    val postTasks = ArrayList<MavenProjectsProcessorTask>()
    // Each applicable importer is run whatever its isMigratedToConfigurator returns, and every
    // project is reported as changed, while the platform skips importers moved to configurators
    // and reports only the real changes.
    for (importer in ExtensionPointName<MavenImporter>("org.jetbrains.idea.maven.importer").extensionList) for ((p, m) in read) {
      if (importer.isApplicable(p)) importer.process(com.intellij.openapi.externalSystem.service.project.IdeModifiableModelsProvider(), m,
        MavenRootModelAdapter(), MavenProjectsTree(), p, MavenProjectChanges(true), HashMap(), postTasks)
    }
    postTasks.forEach { it.perform(project, null, null, null) }
    val context = MavenAfterImportConfigurator.Context(project, read.asSequence().map { (p, m) ->
      MavenProjectWithModules(p, MavenProjectChanges(true), listOf(ModuleWithType(m))) })
    ExtensionPointName<MavenAfterImportConfigurator>("org.jetbrains.idea.maven.afterImportConfigurator").extensionList.forEach { it.afterImport(context) }
  }

  companion object { fun getInstance(project: Project) = project.service<MavenProjectsManager>() }
}
