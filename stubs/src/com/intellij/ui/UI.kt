// Stand-in of the host IDE's API.
package com.intellij.ui

object SideBorder { const val BOTTOM = 4; const val RIGHT = 8 }
/**
 * Ignores the sides asked for and always gives an empty border, unlike the platform, which draws
 * lines on those sides.
 */
object IdeBorderFactory { fun createBorder(borders: Int): javax.swing.border.Border = javax.swing.BorderFactory.createEmptyBorder() }
enum class PlatformIcons { Property }
object IconManager { fun getInstance() = this; fun getPlatformIcon(icon: PlatformIcons) = javax.swing.ImageIcon() }
