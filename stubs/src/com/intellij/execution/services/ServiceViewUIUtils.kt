// Stand-in of the host IDE's API.
package com.intellij.execution.services

import javax.swing.*

object ServiceViewUIUtils {
  fun getServicesAlignedPanelWrapper(panel: JComponent): JComponent = JPanel().apply { add(panel) }
}
