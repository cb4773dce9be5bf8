// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.openapi.externalSystem.model.execution

class ExternalSystemTaskExecutionSettings {
  var externalProjectPath: String? = null
  val taskNames = ArrayList<String>()
  var scriptParameters = ""
}
