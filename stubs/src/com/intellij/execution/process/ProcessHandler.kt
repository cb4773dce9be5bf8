// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.execution.process

/** The stand-in starts no process: it holds the command line. */
class ProcessHandler(val commandLine: List<String>) : com.intellij.openapi.util.UserDataHolderBase()
