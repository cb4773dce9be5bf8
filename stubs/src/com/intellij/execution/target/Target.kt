// Stand-in of the host IDE's API.
package com.intellij.execution.target

class TargetEnvironment(val targetPortBindings: Map<TargetPortBinding, Int>) { class TargetPortBinding(val local: Int?, val target: Int) }

abstract class TargetEnvironmentRequest(private val portShift: Int) {
  val targetPortBindings = LinkedHashSet<TargetEnvironment.TargetPortBinding>()
  fun prepareEnvironment() = TargetEnvironment(targetPortBindings.associateWith { it.local ?: (it.target + portShift) })
}

class StandInRemoteTarget : TargetEnvironmentRequest(10000)
class TargetProgressIndicator
