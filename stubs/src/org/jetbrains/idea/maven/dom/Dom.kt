// Stand-in of the host IDE's API.
package org.jetbrains.idea.maven.dom

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.xml.*
import org.jetbrains.idea.maven.project.MavenProject

object MavenDomUtil { fun getMavenDomProjectModel(project: Project, file: VirtualFile) = MavenProject(file) }

object MavenDomProjectProcessorUtils {
  /**
   * Reads only this POM's own properties element, unlike the platform, which also searches parent
   * POMs.
   */
  fun searchProperty(propertyName: String, projectDom: MavenProject, project: Project) =
    projectDom.find("properties/$propertyName").firstOrNull()?.let { XmlTag(XmlTagValue(it.textContent.trim())) }
}
