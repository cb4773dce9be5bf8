// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.microservices.utils

import com.intellij.execution.process.ProcessHandler
import com.intellij.microservices.http.request.NavigatorHttpRequest
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import javax.swing.JPanel

/** UI: an empty shell. */
class PortBindingNotificationPanel(project: Project, request: NavigatorHttpRequest, name: String, applicationPort: Int, resolvedPort: Int) : JPanel() {
  fun registerProcessListener(processHandler: ProcessHandler, parent: Disposable) {}
}
