// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.psi.util.SimpleModificationTracker

/** Counts the changes of a project's roots: modules, libraries, dependencies. */
@com.intellij.openapi.components.Service(com.intellij.openapi.components.Service.Level.PROJECT)
class ProjectRootManager : SimpleModificationTracker() {
  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectRootManager = project.getService(ProjectRootManager::class.java)
  }
}
