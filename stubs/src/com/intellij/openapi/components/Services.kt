// Stand-in of the host IDE's API.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

annotation class Service(vararg val value: Level) { enum class Level { APP, PROJECT } }
interface ComponentManager { fun <T> getService(serviceClass: Class<T>): T }
inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

class ServiceContainer(private val project: Project?) {
  private val registered = ConcurrentHashMap<String, String>()
  private val instances = ConcurrentHashMap<Class<*>, Any>()
  fun register(serviceInterface: String, implementation: String) { registered[serviceInterface] = implementation }

  @Suppress("UNCHECKED_CAST")
  fun <T> getService(serviceClass: Class<T>): T = instances.computeIfAbsent(serviceClass) {
    // A class never registered is still built here, while the platform returns null for it.
    val implementation = registered[serviceClass.name]?.let { Class.forName(it, true, serviceClass.classLoader) } ?: serviceClass
    implementation.constructors.firstOrNull { it.parameterCount == 1 && project != null }?.newInstance(project) ?: implementation.getDeclaredConstructor().newInstance()
  } as T
}
