// Stand-in of the host IDE's API.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.psi.util.SimpleModificationTracker

class ProjectRootManager : SimpleModificationTracker() {
  companion object { @JvmStatic fun getInstance(project: Project): ProjectRootManager = project.getService(ProjectRootManager::class.java) }
}
