// Stand-in of the host IDE's API.
package com.intellij.ui

import com.intellij.icons.EmptyIcon

enum class PlatformIcons { Property }

object IconManager {
  fun getInstance() = this
  fun getPlatformIcon(icon: PlatformIcons) = EmptyIcon()
}
