// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** Icons draw nothing in the stand-in. */
open class EmptyIcon : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth() = 0
  override fun getIconHeight() = 0
}

object AllIcons {
  object Nodes {
    @JvmField val PropertyRead: Icon = EmptyIcon()
    @JvmField val PropertyWrite: Icon = EmptyIcon()
    @JvmField val PropertyWriteStatic: Icon = EmptyIcon()
  }
}
