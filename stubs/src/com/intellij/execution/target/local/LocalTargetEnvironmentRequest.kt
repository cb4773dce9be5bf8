// Stand-in of the host IDE's API.
package com.intellij.execution.target.local

class LocalTargetEnvironmentRequest : com.intellij.execution.target.TargetEnvironmentRequest(0)
