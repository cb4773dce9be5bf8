// Stand-in of the host IDE's API.
package com.intellij.execution.ui

interface ExecutionConsole
