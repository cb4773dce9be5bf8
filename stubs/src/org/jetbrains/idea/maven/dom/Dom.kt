// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package org.jetbrains.idea.maven.dom

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.xml.*
import org.jetbrains.idea.maven.project.child
import org.jetbrains.idea.maven.project.readXml
import org.w3c.dom.Element

class MavenDomProjectModel(val root: Element)

object MavenDomUtil {
  @JvmStatic fun getMavenDomProjectModel(project: Project, file: VirtualFile): MavenDomProjectModel? =
    MavenDomProjectModel(readXml(file))
}

object MavenDomProjectProcessorUtils {
  /** The `<properties>` entry named [propertyName] of the POM. */
  @JvmStatic fun searchProperty(propertyName: String, projectDom: MavenDomProjectModel, project: Project): XmlTag? =
    projectDom.root.child("properties")?.child(propertyName)?.let { XmlTag(XmlTagValue(it.textContent)) }
}
