/*
 * Writes details of an SUser into a UserJSON; the method is void, so implementations fill the
 * passed-in object rather than returning one.
 */
package com.jetbrains.teamcity.ring.sync.accounts.export;

import jetbrains.buildServer.UserImplemented;
import jetbrains.buildServer.users.SUser;
import jetbrains.jetpass.rest.dto.UserJSON;

import org.jetbrains.annotations.NotNull;

@UserImplemented
public interface UserDetailsExporter {
  void exportUserDetails(@NotNull SUser user, @NotNull UserJSON userJSON);
}
