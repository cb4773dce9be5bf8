// Stand-in of the host IDE's API.
package com.intellij.openapi.fileTypes

open class FileType(val name: String, val defaultExtension: String)
