// Stand-in of the host IDE's API.
package com.intellij.openapi.vfs

import com.intellij.psi.util.PsiModificationTracker
import java.nio.file.*
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.*

class VirtualFile(val nioPath: Path, private val jar: Path? = null) {
  val name get() = nioPath.fileName?.toString()?.trimEnd('/') ?: ""
  val path get() = if (jar != null) "$jar!$nioPath" else nioPath.toString()
  val isDirectory get() = nioPath.isDirectory()
  val extension get() = name.substringAfterLast('.', "").ifEmpty { null }
  val children get() = if (isDirectory) nioPath.listDirectoryEntries().sortedBy { it.toString() }.map { VirtualFile(it, jar) } else emptyList()
  // Only setText calls made through this class raise the stamp, while the IDE also changes it when
  // a refresh finds an outside edit.
  val modificationStamp get() = stamps[path] ?: 0L
  fun findFileByRelativePath(relative: String) = nioPath.resolve(relative).takeIf { it.exists() }?.let { VirtualFile(it, jar) }
  fun readText() = nioPath.readText()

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
    fun jarRoot(jar: Path) = jar.toAbsolutePath().normalize().let { VirtualFile(jars.computeIfAbsent(it) { FileSystems.newFileSystem(it) }.getPath("/"), it) }
  }
}
