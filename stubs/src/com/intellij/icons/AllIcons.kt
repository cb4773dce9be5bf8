// Stand-in of the host IDE's API.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** Icons draw nothing in the stand-in. */
class EmptyIcon : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth() = 0
  override fun getIconHeight() = 0
}

object AllIcons {
  object Nodes {
    val PropertyRead = EmptyIcon()
    val PropertyWrite = EmptyIcon()
    val PropertyWriteStatic = EmptyIcon()
  }
}
