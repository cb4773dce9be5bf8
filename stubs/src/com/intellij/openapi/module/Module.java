// Stand-in of the host IDE's API.
package com.intellij.openapi.module;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

public class Module extends UserDataHolderBase implements Disposable {
  public final String name;
  public final Path dir;
  public final List<Path> libraryJars = new ArrayList<>();
  public final List<Module> dependencies = new ArrayList<>();
  private final Project project;

  public Module(String name, Project project, Path dir) { this.name = name; this.project = project; this.dir = dir.toAbsolutePath().normalize(); }
  public Project getProject() { return project; }

  public void addLibraryJar(Path jar) {
    libraryJars.add(jar.toAbsolutePath().normalize());
    ProjectRootManager.getInstance(project).incModificationCount();
  }

  private List<VirtualFile> existing(String... relative) { return Stream.of(relative).map(dir::resolve).filter(Files::isDirectory).map(VirtualFile::local).toList(); }
  /**
   * Only fixed Maven-style folders that exist on disk count as roots here; the platform takes
   * roots from the module's configured content entries.
   */
  public List<VirtualFile> getSourceRoots(boolean tests) { return tests ? existing("src/main/java", "src/main/resources", "src/test/java", "src/test/resources") : existing("src/main/java", "src/main/resources"); }
  public VirtualFile getOutputRoot() { return existing("target/classes").stream().findFirst().orElse(null); }
  public GlobalSearchScope getModuleScope(boolean tests) { return GlobalSearchScope.moduleScope(this, tests); }
  public GlobalSearchScope getModuleWithDependenciesAndLibrariesScope(boolean tests) { return GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(this, tests); }
  @Override public void dispose() { }
  @Override public String toString() { return name; }
}
