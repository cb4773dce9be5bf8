// Stand-in of the host IDE's API.
package com.intellij.execution.process

/** No process is started. */
class ProcessHandler : com.intellij.openapi.util.UserDataHolderBase()
