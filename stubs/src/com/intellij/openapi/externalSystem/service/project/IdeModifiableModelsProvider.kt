// Stand-in of the host IDE's API.
package com.intellij.openapi.externalSystem.service.project

class IdeModifiableModelsProvider
