package host

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** The Micronaut jars of the test classpath, with what they need. */
val micronautJars: List<Path> = System.getProperty("java.class.path").split(File.pathSeparator)
  .filter { it.endsWith(".jar") && listOf("kotlin", "javaparser", "jackson", "junit", "opentest4j", "apiguardian", "surefire").none { n -> n in it } }
  .map { Path.of(it) }

/** Writes [files] (paths under the module folder) into a new folder and opens it through the host. */
fun testProject(vararg files: Pair<String, String>, micronaut: Boolean = true): Project {
  ApplicationManager.getApplication().setUnitTestMode(true)
  val dir = Files.createTempDirectory("project")
  for ((path, text) in files) {
    val file = dir.resolve(path)
    Files.createDirectories(file.parent)
    Files.writeString(file, text.trimIndent())
  }
  return Ide.openProject(dir, if (micronaut) micronautJars else emptyList())
}
