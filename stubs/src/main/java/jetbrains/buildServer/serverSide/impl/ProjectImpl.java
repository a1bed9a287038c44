// Stand-in for the build server host API (not the real host): a project kept in memory; persist() does nothing.
package jetbrains.buildServer.serverSide.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jetbrains.buildServer.serverSide.CustomDataStorage;
import jetbrains.buildServer.serverSide.SProject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectImpl implements SProject {
  @NotNull private final String myProjectId;
  @NotNull private final String myExternalId;
  @NotNull private final String myName;
  @Nullable private final ProjectImpl myParent;
  @NotNull private final List<SProject> myOwnProjects = new CopyOnWriteArrayList<SProject>();
  @NotNull private final Map<String, CustomDataStorage> myStorages = new ConcurrentHashMap<String, CustomDataStorage>();

  ProjectImpl(@NotNull String projectId, @NotNull String externalId, @NotNull String name, @Nullable ProjectImpl parent) {
    myProjectId = projectId;
    myExternalId = externalId;
    myName = name;
    myParent = parent;
    if (parent != null) {
      parent.myOwnProjects.add(this);
    }
  }

  @NotNull
  @Override
  public String getProjectId() {
    return myProjectId;
  }

  @NotNull
  @Override
  public String getExternalId() {
    return myExternalId;
  }

  @NotNull
  @Override
  public String getName() {
    return myName;
  }

  @NotNull
  @Override
  public String getFullName() {
    return myParent == null || myParent.isRootProject() ? myName : myParent.getFullName() + " / " + myName;
  }

  @Nullable
  @Override
  public SProject getParentProject() {
    return myParent;
  }

  @Override
  public boolean isRootProject() {
    return myParent == null;
  }

  @NotNull
  @Override
  public List<SProject> getOwnProjects() {
    return new ArrayList<SProject>(myOwnProjects);
  }

  @NotNull
  @Override
  public List<SProject> getProjects() {
    List<SProject> result = new ArrayList<SProject>();
    for (SProject child : myOwnProjects) {
      result.add(child);
      result.addAll(child.getProjects());
    }
    return result;
  }

  @NotNull
  @Override
  public CustomDataStorage getCustomDataStorage(@NotNull String id) {
    CustomDataStorage storage = myStorages.get(id);
    if (storage == null) {
      myStorages.putIfAbsent(id, new CustomDataStorage());
      storage = myStorages.get(id);
    }
    return storage;
  }

  /**
   * The host's persist() writes the project's settings to disk, while in this stub nothing set on
   * a project outlives the process.
   */
  @Override
  public void persist() {
  }

  @Override
  public String toString() {
    return "project " + myExternalId;
  }
}
