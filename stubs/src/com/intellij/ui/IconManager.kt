// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.ui

import com.intellij.icons.EmptyIcon
import javax.swing.Icon

enum class PlatformIcons { Property }

class IconManager {
  fun getPlatformIcon(icon: PlatformIcons): Icon = EmptyIcon()

  companion object {
    private val instance = IconManager()
    @JvmStatic fun getInstance() = instance
  }
}
