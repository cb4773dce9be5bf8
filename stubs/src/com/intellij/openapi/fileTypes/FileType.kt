// Stand-in of the host IDE's API.
package com.intellij.openapi.fileTypes

open class FileType(name: String, defaultExtension: String)
