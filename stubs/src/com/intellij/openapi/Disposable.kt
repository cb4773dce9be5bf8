// Stand-in of the host IDE's API.
package com.intellij.openapi

interface Disposable { fun dispose() }
