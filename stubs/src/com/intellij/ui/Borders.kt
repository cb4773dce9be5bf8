// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.ui

object SideBorder {
  const val BOTTOM = 4
  const val RIGHT = 8
}

object IdeBorderFactory {
  @JvmStatic fun createBorder(borders: Int): javax.swing.border.Border = javax.swing.border.EmptyBorder(0, 0, 0, 0)
}
