/*
 * Builds each test's project from path and text pairs in a new temporary folder and opens it
 * through Ide, with or without the jars taken as Micronaut's. It also gives class and file lookups
 * that fail at once when nothing is found.
 */
package host

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.intellij.psi.search.GlobalSearchScope
import java.io.File
import java.nio.file.*

const val RES = "src/main/resources/"
const val PROPS = RES + "application.properties"

/**
 * The test run's own class path, minus any jar whose path contains one of these names, serves as
 * the Micronaut libraries. The match is on substrings of the whole path, so a folder name alone
 * can drop a jar.
 */
val micronautJars: List<Path> = System.getProperty("java.class.path").split(File.pathSeparator)
  .filter { it.endsWith(".jar") && listOf("kotlin", "javaparser", "jackson", "junit", "opentest4j", "apiguardian", "surefire").none { n -> n in it } }
  .map { Path.of(it) }

/** Opens a new module folder holding [files] through the host. */
fun testProject(vararg files: Pair<String, String>, micronaut: Boolean = true): Project {
  ApplicationManager.getApplication().setUnitTestMode(true)
  val dir = Files.createTempDirectory("project")
  // Parent folders are created first, and texts are trimIndent-ed so indented raw strings are
  // written flush. A later pair with the same path overwrites an earlier one.
  files.forEach { (path, text) -> dir.resolve(path).let { Files.createDirectories(it.parent); Files.writeString(it, text.trimIndent()) } }
  return Ide.openProject(dir, if (micronaut) micronautJars else emptyList())
}

/**
 * Searches sources and libraries, and the !! turns a missing class into a test failure.
 */
fun Project.findClass(fqn: String) = JavaPsiFacade.getInstance(this).findClass(fqn, GlobalSearchScope.allScope(this))!!
/**
 * The path is relative to the project's base folder.
 */
fun Project.file(path: String) = PsiManager.getInstance(this).findFile(VirtualFile.local(Path.of(basePath, path)))!!
