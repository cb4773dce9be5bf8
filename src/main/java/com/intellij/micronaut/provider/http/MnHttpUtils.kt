/*
 * Helpers for Micronaut HTTP support: they detect the server and client libraries, decide whether
 * a method handles requests, and work out URL paths and the patterns for URL-bearing annotation
 * attributes. A method's full path is the class-level path followed by one method-level path. The
 * class-level path comes from getHttpParentResourcePath, which tries controller data first and
 * then client data. The method-level path comes from the method's own UriMapping, or else from its
 * HTTP method annotation. Server authorities for URLs come from one MnModuleAuthoritiesInfo per
 * module, cached until the next PSI change.
 */
package com.intellij.micronaut.provider.http

import com.intellij.jam.JamService
import com.intellij.jam.JavaLibraryUtils
import com.intellij.jam.model.util.getJamElementForMethodOrSupers
import com.intellij.micronaut.jam.beans.MnStereotypeElement
import com.intellij.micronaut.jam.http.MnClient
import com.intellij.micronaut.jam.http.MnController
import com.intellij.micronaut.jam.http.MnHttpMappingInfo
import com.intellij.micronaut.jam.http.mapping.MnClassUriMapping
import com.intellij.micronaut.jam.http.mapping.MnHttpMethodMapping
import com.intellij.micronaut.jam.http.mapping.MnMethodUriMapping
import com.intellij.microservices.utils.UrlMappingBuilder
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.patterns.ElementPattern
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifier
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UExpression

/**
 * Only checks that the Controller annotation class is on the classpath, not that any controller
 * exists.
 */
fun hasHttpServerLibrary(project: Project): Boolean {
  return JavaLibraryUtils.hasLibraryClass(project, "io.micronaut.http.annotation.Controller")
}

fun hasHttpServerLibrary(module: Module): Boolean {
  return JavaLibraryUtils.hasLibraryClass(module, "io.micronaut.http.annotation.Controller")
}

fun hasHttpClientLibrary(project: Project): Boolean {
  return JavaLibraryUtils.hasLibraryClass(project, "io.micronaut.http.client.annotation.Client")
}

fun hasHttpClientLibrary(module: Module): Boolean {
  return JavaLibraryUtils.hasLibraryClass(module, "io.micronaut.http.client.annotation.Client")
}

/**
 * A method qualifies only if it is public or protected, non-static and not a constructor, and it
 * or some method it overrides carries an HTTP method or method-level URI mapping.
 */
fun isHttpRequestHandler(method: PsiMethod): Boolean {
  return isRequestHandlerCandidate(method) && hasRequestMappingJam(method)
}

/**
 * A class carrying both annotations is treated as a controller, because the controller lookup runs
 * first.
 */
fun getHttpMappingsHolder(psiClass: PsiClass): MnStereotypeElement? {
  return MnController.META.getJamElement(psiClass) ?: MnClient.META.getJamElement(psiClass)
}

fun getHttpMapping(psiMethod: PsiMethod): MnHttpMethodMapping? {
  // Private methods never map, even when an overridden method would otherwise supply a mapping.
  if (psiMethod.hasModifierProperty(PsiModifier.PRIVATE)) return null

  return JamService.getJamService(psiMethod.project).getJamElementForMethodOrSupers(MnHttpMethodMapping.HTTP_METHOD_JAM_KEY, psiMethod)
}

private fun isRequestHandlerCandidate(method: PsiMethod): Boolean {
  return (method.hasModifierProperty(PsiModifier.PUBLIC) || method.hasModifierProperty(PsiModifier.PROTECTED))
         && !method.hasModifierProperty(PsiModifier.STATIC)
         && !method.isConstructor
}

/**
 * Recurses through findSuperMethods, so an annotation on an interface or superclass method counts
 * for the override; the modifier checks are applied only to the original method, not to the
 * supers.
 */
private fun hasRequestMappingJam(method: PsiMethod): Boolean {
  val jamService = JamService.getJamService(method.project)

  return jamService.getJamElement(MnHttpMethodMapping.HTTP_METHOD_JAM_KEY, method) != null ||
         MnMethodUriMapping.META.getJamElement(method) != null ||
         method.findSuperMethods().any { hasRequestMappingJam(it) }
}

fun getHttpParentResourcePath(httpMethod: MnHttpMethodMapping?): String? {
  if (httpMethod == null) return null

  // The cast assumes the mapping's PSI element is a method; its containing class supplies the
  // parent path.
  return getHttpParentResourcePath((httpMethod.psiElement as PsiMethod).containingClass)
}

private fun getHttpParentResourcePath(holder: PsiClass?): String? {
  if (holder == null) return null

  val jamService = JamService.getJamService(holder.project)

  // getControllerResourcePath already falls back to the class UriMapping, so the client's value is
  // used only when there is neither a controller value nor a class UriMapping.
  return getControllerResourcePath(jamService, holder)
         ?: getClientResourcePath(jamService, holder)
}

fun getHttpResourcePath(info: MnHttpMappingInfo) : String? {
  return getHttpResourcePath(info.mapping, info.holder)
}

fun getHttpResourcePath(httpMethod: MnHttpMethodMapping, holder: PsiClass?): String? {
  val builder = UrlMappingBuilder()

  builder.appendSegment(getHttpParentResourcePath(holder))

  val psiMethod = httpMethod.psiElement as PsiMethod
  val jamService = JamService.getJamService(psiMethod.project)
  // A method-level UriMapping takes precedence over the value of the HTTP method annotation
  // itself.
  val methodPath = jamService.getJamElement(psiMethod, MnMethodUriMapping.META)?.resourceValue
  if (methodPath != null) {
    builder.appendSegment(methodPath)
  }
  else {
    builder.appendSegment(httpMethod.resourceValue)
  }

  return builder.buildOrNull()
}

/**
 * The annotation's own value wins; the class-level UriMapping is only a fallback.
 */
fun getHttpResourcePath(controller: MnController): String? {
  return controller.resourceValue ?: getClassUriMapping(JamService.getJamService(controller.project), controller.psiElement as PsiClass)
}

fun getHttpResourcePath(client: MnClient): String? {
  return client.resourceValue ?: getClassUriMapping(JamService.getJamService(client.project), client.psiElement as PsiClass)
}

private fun getControllerResourcePath(jamService: JamService, psiClass: PsiClass): String? {
  val controller = MnController.META.getJamElement(psiClass)
  if (controller != null) {
    val resourcePath = controller.resourceValue
    if (resourcePath != null) return resourcePath
  }

  return getClassUriMapping(jamService, psiClass)
}

private fun getClientResourcePath(jamService: JamService, psiClass: PsiClass): String? {
  val client = MnClient.META.getJamElement(psiClass)
  if (client != null) {
    val resourcePath = client.resourceValue
    if (resourcePath != null) return resourcePath
  }

  return getClassUriMapping(jamService, psiClass)
}

private fun getClassUriMapping(jamService: JamService, psiClass: PsiClass): String? {
  return jamService.getJamElement(psiClass, MnClassUriMapping.META)?.resourceValue
}

/**
 * Each pattern matches a string expression inside a given attribute of one of the listed
 * annotations, where the text is a URL path or a parameter, header or attribute name. Examples are
 * value on UriMapping, value/path/id on Client, value/uri on the HTTP verb annotations, and
 * value/name on Header and RequestAttribute.
 */
fun getHttpPropertyPatterns(injection: UExpressionPattern<UExpression, *>): Array<ElementPattern<out UExpression>> {
  val uriMapping = StandardPatterns.string().oneOf(
    "io.micronaut.http.annotation.UriMapping",
    "io.micronaut.http.annotation.HttpMethodMapping",
    "io.micronaut.http.annotation.Controller"
  )
  val clientMapping = StandardPatterns.string().oneOf(
    "value", "path", "id"
  )
  val methodAllowedFrom = listOf(
    "io.micronaut.http.annotation.Get", "io.micronaut.http.annotation.Patch", "io.micronaut.http.annotation.Put",
    "io.micronaut.http.annotation.Post", "io.micronaut.http.annotation.Delete", "io.micronaut.http.annotation.Head",
    "io.micronaut.http.annotation.Trace", "io.micronaut.http.annotation.Options", "io.micronaut.http.annotation.CustomHttpMethod"
  )
  val methodMappingAllowedIn = StandardPatterns.string().oneOf(
    "value", "uri"
  )

  val parameterMapping = StandardPatterns.string().oneOf("io.micronaut.http.annotation.Body", "io.micronaut.http.annotation.CookieValue",
                                                         "io.micronaut.http.annotation.QueryValue", "io.micronaut.http.annotation.Part")
  val headerMapping = StandardPatterns.string().oneOf("value", "name")
  val attributeMapping = StandardPatterns.string().oneOf("value", "name")


  return arrayOf(
    injection.annotationParam(uriMapping, "value"),
    injection.annotationParams("io.micronaut.http.client.annotation.Client", clientMapping),
    injection.annotationParams(methodAllowedFrom, methodMappingAllowedIn),
    injection.annotationParam(parameterMapping, "value"),
    injection.annotationParams("io.micronaut.http.annotation.Header", headerMapping),
    injection.annotationParams("io.micronaut.http.annotation.RequestAttribute", attributeMapping)
  )
}

fun authoritiesForMapping(mapping: MnHttpMappingInfo): MnModuleAuthoritiesInfo? { // cache 1 module authorities for all urls in module
  // Returns null when the mapping has no holder class or the class belongs to no module.
  val psiHolder = mapping.holder ?: return null
  val module = ModuleUtil.findModuleForPsiElement(psiHolder) ?: return null
  // The instance is cached on the Module, so every mapping in that module shares it and its lazy
  // config lookups. Depending on MODIFICATION_COUNT discards it after any PSI change, so edited
  // config is re-read.
  return CachedValuesManager.getManager(module.project).getCachedValue(module) {
    CachedValueProvider.Result.create(MnModuleAuthoritiesInfo(module), PsiModificationTracker.MODIFICATION_COUNT)
  }
}
