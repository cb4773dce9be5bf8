// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

/**
 * The services of the application or of one project: classes registered from plugin.xml under their
 * interface name, and light services (classes marked with [Service]), each made once on first use.
 */
class ServiceContainer(private val project: Project?) {
  private val registered = ConcurrentHashMap<String, String>()
  private val instances = ConcurrentHashMap<Class<*>, Any>()

  fun register(serviceInterface: String, implementation: String) { registered[serviceInterface] = implementation }

  @Suppress("UNCHECKED_CAST")
  fun <T> getService(serviceClass: Class<T>): T = instances.computeIfAbsent(serviceClass) {
    val implementation = registered[serviceClass.name]?.let { Class.forName(it, true, serviceClass.classLoader) }
                         ?: serviceClass.takeIf { it.isAnnotationPresent(Service::class.java) }
                         ?: error("No service ${serviceClass.name}")
    val withProject = implementation.constructors.firstOrNull { it.parameterCount == 1 && project != null }
    if (withProject != null) withProject.newInstance(project) else implementation.getDeclaredConstructor().newInstance()
  } as T
}
