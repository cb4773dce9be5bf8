// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.execution.dashboard

import com.intellij.openapi.project.Project

/** UI: an empty shell. */
object RunDashboardManager {
  @JvmStatic fun getInstance(project: Project) = this
  fun updateDashboard(withStructure: Boolean) {}
}
