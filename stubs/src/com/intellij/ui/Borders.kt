// Stand-in of the host IDE's API.
package com.intellij.ui

object SideBorder {
  const val BOTTOM = 4
  const val RIGHT = 8
}

/** UI: an empty shell. */
object IdeBorderFactory {
  fun createBorder(borders: Int): javax.swing.border.Border = javax.swing.border.EmptyBorder(0, 0, 0, 0)
}
