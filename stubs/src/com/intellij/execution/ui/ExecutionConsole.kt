// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.execution.ui

interface ExecutionConsole
