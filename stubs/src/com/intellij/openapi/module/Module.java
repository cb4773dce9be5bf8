// Stand-in of the host IDE's API: only the members the plug-in calls, written from those calls.
package com.intellij.openapi.module;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A module laid out as a Maven project folder: sources in src/main/java, resources in
 * src/main/resources, tests in src/test, build output in target/classes; its library jars and the
 * modules it depends on.
 */
public class Module extends UserDataHolderBase implements Disposable {
  private final String name;
  private final Project project;
  private final Path dir;
  private final List<Path> libraryJars = new ArrayList<>();
  private final List<Module> dependencies = new ArrayList<>();

  public Module(String name, Project project, Path dir) {
    this.name = name;
    this.project = project;
    this.dir = dir.toAbsolutePath().normalize();
  }

  public String getName() { return name; }
  public Project getProject() { return project; }
  public Path getDir() { return dir; }
  public List<Path> getLibraryJars() { return libraryJars; }
  public List<Module> getDependencies() { return dependencies; }

  public void addLibraryJar(Path jar) {
    libraryJars.add(jar.toAbsolutePath().normalize());
    ProjectRootManager.getInstance(project).incModificationCount();
  }

  public void addDependency(Module module) {
    dependencies.add(module);
    ProjectRootManager.getInstance(project).incModificationCount();
  }

  private List<VirtualFile> existing(String... relative) {
    List<VirtualFile> result = new ArrayList<>();
    for (String r : relative) {
      if (Files.isDirectory(dir.resolve(r))) result.add(VirtualFile.local(dir.resolve(r)));
    }
    return result;
  }

  public List<VirtualFile> getSourceRoots(boolean includeTests) {
    return includeTests ? existing("src/main/java", "src/main/resources", "src/test/java", "src/test/resources")
                        : existing("src/main/java", "src/main/resources");
  }

  /** The build output folder, target/classes, or null when it has not been built. */
  public VirtualFile getOutputRoot() {
    List<VirtualFile> output = existing("target/classes");
    return output.isEmpty() ? null : output.get(0);
  }

  public GlobalSearchScope getModuleScope(boolean includeTests) {
    return GlobalSearchScope.moduleScope(this, includeTests);
  }

  public GlobalSearchScope getModuleWithDependenciesAndLibrariesScope(boolean includeTests) {
    return GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(this, includeTests);
  }

  @Override
  public void dispose() { }

  @Override
  public String toString() { return name; }
}
