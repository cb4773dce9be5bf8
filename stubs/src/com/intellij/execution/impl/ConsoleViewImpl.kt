// Stand-in of the host IDE's API.
package com.intellij.execution.impl

import javax.swing.JComponent

class ConsoleViewImpl : com.intellij.execution.ui.ExecutionConsole, com.intellij.openapi.Disposable {
  val notificationComponents = ArrayList<JComponent>()
  /**
   * Only records the component, while the platform's console shows it.
   */
  fun addNotificationComponent(component: JComponent) = notificationComponents.add(component)
  override fun dispose() {}
}
