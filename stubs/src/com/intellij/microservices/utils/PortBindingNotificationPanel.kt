// Stand-in of the host IDE's API.
package com.intellij.microservices.utils

import com.intellij.microservices.http.request.NavigatorHttpRequest
import com.intellij.openapi.project.Project

/** UI: an empty shell. */
class PortBindingNotificationPanel(project: Project, request: NavigatorHttpRequest, name: String, applicationPort: Int, resolvedPort: Int) : javax.swing.JPanel() {
  fun registerProcessListener(processHandler: com.intellij.execution.process.ProcessHandler, parent: com.intellij.openapi.Disposable) {}
}
