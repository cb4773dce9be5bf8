// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.execution.services

import javax.swing.*

object ServiceViewUIUtils {
  @JvmStatic fun getServicesAlignedPanelWrapper(panel: JComponent): JComponent = JPanel().apply { add(panel) }
}
