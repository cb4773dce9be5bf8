// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.execution.impl

import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.Disposable
import javax.swing.JComponent

class ConsoleViewImpl : ExecutionConsole, Disposable {
  val notificationComponents = ArrayList<JComponent>()
  fun addNotificationComponent(component: JComponent) { notificationComponents.add(component) }
  override fun dispose() {}
}
