// Stand-in of the host IDE's API.
package com.intellij.execution.process

class ProcessHandler : com.intellij.openapi.util.UserDataHolderBase()
