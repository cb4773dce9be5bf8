// Stand-in of the host IDE's API.
package com.intellij.openapi.externalSystem.model.execution

class ExternalSystemTaskExecutionSettings
