// Stand-in of the host IDE's API.
package com.intellij.microservices.utils

class PortBindingNotificationPanel(project: com.intellij.openapi.project.Project, request: com.intellij.microservices.http.request.NavigatorHttpRequest,
                                   name: String, applicationPort: Int, resolvedPort: Int) : javax.swing.JPanel() {
  /**
   * Empty here, so no listener is ever registered on the process.
   */
  fun registerProcessListener(processHandler: com.intellij.execution.process.ProcessHandler, parent: com.intellij.openapi.Disposable) {}
}

class UrlMappingBuilder {
  private var segments: List<String>? = null
  fun appendSegment(segment: String?) { if (segment != null) segments = segments.orEmpty() + segment.split('/').filter { it.isNotEmpty() } }
  fun buildOrNull() = segments?.joinToString("/", "/")
}
