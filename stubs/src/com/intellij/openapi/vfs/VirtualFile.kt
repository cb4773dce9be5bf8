// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.openapi.vfs

import com.intellij.psi.util.PsiModificationTracker
import java.net.URI
import java.nio.file.FileSystem
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** A file or folder on disk or inside a jar (then its path reads `jar!/entry`). */
class VirtualFile(val nioPath: Path, private val jar: Path? = null) {
  val name: String get() = nioPath.fileName?.toString()?.trimEnd('/') ?: ""
  val path: String get() = if (jar != null) "$jar!${nioPath.toString().let { if (it.startsWith("/")) it else "/$it" }}" else nioPath.toString()
  val isDirectory: Boolean get() = nioPath.isDirectory()
  val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
  val nameWithoutExtension: String get() = name.substringBeforeLast('.')
  val parent: VirtualFile? get() = nioPath.parent?.let { VirtualFile(it, jar) }
  val children: List<VirtualFile>
    get() = if (isDirectory) nioPath.listDirectoryEntries().sortedBy { it.toString() }.map { VirtualFile(it, jar) } else emptyList()
  val isValid: Boolean get() = Files.exists(nioPath)
  /** Bumped by every change made through [setText]; the PSI of a file is parsed anew when it changes. */
  val modificationStamp: Long get() = stamps[path] ?: 0L

  fun findChild(name: String): VirtualFile? = nioPath.resolve(name).takeIf { Files.exists(it) }?.let { VirtualFile(it, jar) }
  fun findFileByRelativePath(relative: String): VirtualFile? =
    nioPath.resolve(relative).takeIf { Files.exists(it) }?.let { VirtualFile(it, jar) }
  fun readText(): String = nioPath.readText()

  fun setText(text: String) {
    nioPath.writeText(text)
    stamps.merge(path, 1L, Long::plus)
    PsiModificationTracker.MODIFICATION_COUNT.incModificationCount()
  }

  override fun equals(other: Any?) = other is VirtualFile && other.path == path
  override fun hashCode() = path.hashCode()
  override fun toString() = path

  companion object {
    private val stamps = ConcurrentHashMap<String, Long>()
    private val jars = ConcurrentHashMap<Path, FileSystem>()

    @JvmStatic fun local(path: Path) = VirtualFile(path.toAbsolutePath().normalize())

    /** The root folder of a jar's content. */
    @JvmStatic fun jarRoot(jar: Path): VirtualFile {
      val fs = jars.computeIfAbsent(jar.toAbsolutePath().normalize()) { FileSystems.newFileSystem(URI.create("jar:" + it.toUri()), emptyMap<String, Any>()) }
      return VirtualFile(fs.getPath("/"), jar.toAbsolutePath().normalize())
    }
  }
}
