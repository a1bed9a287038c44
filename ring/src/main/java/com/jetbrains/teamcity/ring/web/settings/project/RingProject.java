/*
 * Immutable holder for a Hub project's id, name and URL, where equality and hashing use only the
 * id.
 */
package com.jetbrains.teamcity.ring.web.settings.project;

import com.jetbrains.teamcity.ring.RingId;

import org.jetbrains.annotations.NotNull;

public class RingProject {
  @NotNull
  private final RingId myId;
  @NotNull
  private final String myName;
  @NotNull
  private final String myUrl;

  public RingProject(@NotNull RingId projectId, @NotNull String projectName, @NotNull String projectUrl) {
    myId = projectId;
    myName = projectName;
    myUrl = projectUrl;
  }

  @NotNull
  public RingId getId() {
    return myId;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public String getUrl() {
    return myUrl;
  }

  /**
   * Two instances with the same id but different names or URLs are equal, so sets and map keys
   * hold one entry per Hub project.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final RingProject that = (RingProject)o;
    return myId.equals(that.myId);
  }

  @Override
  public int hashCode() {
    return myId.hashCode();
  }
}
