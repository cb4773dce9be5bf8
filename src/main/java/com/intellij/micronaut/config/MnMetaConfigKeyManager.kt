/*
 * Supplies the Micronaut configuration keys visible from a module, as an application-level service
 * that Micronaut keys also name as their manager. Keys come from
 * spring-configuration-metadata.json files directly under META-INF, gathered in two passes: one
 * over library files, which also appends predefined keys, and one over non-library files plus the
 * local metadata files of the module's dependencies. Each file is parsed by
 * MnConfigurationMetadataParser and deduplicated by name within that file only. The two lists are
 * cached on the module with different invalidation rules and returned with the library keys first.
 */
package com.intellij.micronaut.config

import com.intellij.json.psi.JsonFile
import com.intellij.micronaut.MicronautUtils
import com.intellij.microservices.jvm.config.MetaConfigKey
import com.intellij.microservices.jvm.config.MetaConfigKeyManager
import com.intellij.microservices.jvm.config.MetaConfigKeyManager.ConfigKeyNameBinder
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiFile
import com.intellij.psi.search.FilenameIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.PackageScope
import com.intellij.psi.search.ProjectScope
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.util.containers.ContainerUtil

@Service(Service.Level.APP)
class MnMetaConfigKeyManager : MetaConfigKeyManager() {
    override fun getAllMetaConfigKeys(module: Module?): List<MetaConfigKey> {
        // A module without the Micronaut library has no keys, so nothing is parsed or cached for
        // it.
        if (module == null || !MicronautUtils.hasMicronautLibrary(module)) return emptyList()
        // Library metadata only changes with project roots, so this list is recomputed just when
        // roots change.
        val libraryKeys = CachedValuesManager.getManager(module.project).getCachedValue(module) {
            CachedValueProvider.Result.create(
                collectKeys(module, true),
                ProjectRootManager.getInstance(module.project)
            )
        }
        // Source-side metadata can be edited, so this list is also dropped on any PSI
        // modification.
        val sourceKeys = CachedValuesManager.getManager(module.project).getCachedValue(module) {
            CachedValueProvider.Result.create(
                collectKeys(module, false),
                PsiModificationTracker.MODIFICATION_COUNT,
                ProjectRootManager.getInstance(module.project)
            )
        }
        // Library keys come first, and a name defined in both lists appears twice.
        return ContainerUtil.concat(libraryKeys, sourceKeys)
    }

    override fun getConfigKeyNameBinder(module: Module): ConfigKeyNameBinder = MnConfigKeyNameBinder

    private fun collectKeys(module: Module, inLibraries: Boolean): List<MetaConfigKey> {
        val metaInfConfigFiles = findConfigFilesInMetaInf(
            module,
            inLibraries,
            "spring-configuration-metadata.json",
            JsonFile::class.java
        )
        val allKeys = ArrayList<MetaConfigKey>()
        for (configMetadataFile in metaInfConfigFiles) {
            val parser = MnConfigurationMetadataParser(configMetadataFile)
            val path = configMetadataFile.virtualFile.path
            val keys = getConfigKeysForFile(module, parser, path)
            allKeys.addAll(keys)
        }
        // Only the library pass adds predefined keys, so they live in the cache that PSI edits do
        // not invalidate.
        if (inLibraries) {
            allKeys.addAll(collectPredefinedKeys(module))
        }
        // The source pass also reads a local metadata file from each module that
        // ModuleUtilCore.getDependencies gathers, skipping modules without one; its parser is
        // built with the requesting module rather than the dependency.
        if (!inLibraries) {
            val modules: MutableSet<Module> = LinkedHashSet()
            ModuleUtilCore.getDependencies(module, modules)
            val unitTestMode = ApplicationManager.getApplication().isUnitTestMode
            for (dependentModule in modules) {
                val localJsonFile = findLocalMetadataJsonFile(
                    dependentModule,
                    "spring-configuration-metadata.json",
                    unitTestMode
                ) ?: continue
                val parser = MnConfigurationMetadataParser(module, localJsonFile)
                val path = localJsonFile.path
                val keys = getConfigKeysForFile(module, parser, path)
                allKeys.addAll(keys)
            }
        }
        return allKeys
    }

    private fun <T : PsiFile> findConfigFilesInMetaInf(
        module: Module,
        inLibraries: Boolean,
        filename: String,
        psiFileType: Class<T>
    ): List<T> {
        // Starts from the module's runtime scope including tests, then keeps either only library
        // files or only non-library files, so the two passes never read the same file.
        var moduleScope = GlobalSearchScope.moduleRuntimeScope(module, true)
        val librariesScope = ProjectScope.getLibrariesScope(module.project)
        moduleScope = if (inLibraries) {
            moduleScope.intersectWith(librariesScope)
        } else {
            moduleScope.intersectWith(
                GlobalSearchScope.notScope(
                    librariesScope
                )
            )
        }
        return findConfigFilesInMetaInf(module.project, moduleScope, filename, psiFileType)
    }

    private fun <T : PsiFile> findConfigFilesInMetaInf(
        project: Project,
        scope: GlobalSearchScope,
        filename: String,
        psiFileType: Class<T>
    ): List<T> {
        // A project without a META-INF package cannot contain these metadata files, so the result
        // is an empty list.
        val searchScope = getConfigFilesScope(project, scope) ?: return emptyList()
        val configFiles = FilenameIndex.getFilesByName(project, filename, searchScope)
        // Files of another PSI type with the same name are dropped, so the cast that follows
        // cannot fail.
        return if (configFiles.isEmpty()) emptyList() else configFiles.filter { psiFileType.isInstance(it) }
            .map { psiFileType.cast(it) }
    }

    private fun getConfigFilesScope(project: Project, scope: GlobalSearchScope): GlobalSearchScope? {
        val metaInfPackage = JavaPsiFacade.getInstance(project).findPackage("META-INF") ?: return null
        // Non-recursive: only files directly in META-INF match, not files in its subdirectories.
        val packageScope = PackageScope.packageScope(metaInfPackage, false)
        return scope.intersectWith(packageScope)
    }

    private fun getConfigKeysForFile(
        module: Module,
        parser: MnConfigurationMetadataParser,
        path: String
    ): List<MetaConfigKey> {
        val keys = ArrayList<MetaConfigKey>()
        // Names are tracked per file, so the first key with a given name wins within this file,
        // while duplicates across different files are all kept.
        val names = HashSet<String>()
        try {
            // Cancellation is checked for every key so long parses stop promptly, and returning
            // true tells the parser to continue.
            parser.processKeys(module) { key: MetaConfigKey ->
                ProgressManager.checkCanceled()
                val name = key.name
                if (names.add(name)) {
                    keys.add(key)
                }
                true
            }
        } catch (e: ProcessCanceledException) {
            throw e
        } catch (e: IndexNotReadyException) {
            throw e
        } catch (e: Throwable) {
            LOG.warn("Error parsing $path", e)
        }
        return keys
    }

    companion object {
        fun getInstance(): MnMetaConfigKeyManager {
            return ApplicationManager.getApplication().service<MnMetaConfigKeyManager>()
        }

        private val LOG = Logger.getInstance(
            MnMetaConfigKeyManager::class.java
        )
    }
}
