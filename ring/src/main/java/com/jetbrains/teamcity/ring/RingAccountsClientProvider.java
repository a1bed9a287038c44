/*
 * Declares three overloads that obtain a BaseAccountsClient: with no argument, for an AuthToken,
 * or for an SUser.
 */
package com.jetbrains.teamcity.ring;

import com.intellij.hub.auth.AuthToken;

import jetbrains.buildServer.SystemProvided;
import jetbrains.buildServer.users.SUser;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SystemProvided
public interface RingAccountsClientProvider {
  @NotNull
  BaseAccountsClient getAccountsClient();

  @NotNull
  BaseAccountsClient getAccountsClient(@NotNull AuthToken authToken);

  /**
   * Both the argument and the result may be null here, unlike the other two overloads.
   */
  @Nullable
  BaseAccountsClient getAccountsClient(@Nullable SUser user);
}
