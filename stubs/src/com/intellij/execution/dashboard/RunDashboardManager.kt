// Stand-in of the host IDE's API.
package com.intellij.execution.dashboard

object RunDashboardManager {
  fun getInstance(project: com.intellij.openapi.project.Project) = this
  fun updateDashboard(withStructure: Boolean) {}
}
