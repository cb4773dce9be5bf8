// Stand-in of the host IDE's API.
package com.intellij.icons

import javax.swing.ImageIcon

object AllIcons { object Nodes { val PropertyRead = ImageIcon(); val PropertyWrite = ImageIcon(); val PropertyWriteStatic = ImageIcon() } }
