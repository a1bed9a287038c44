/*
 * Answers guest questions for sync: whether a Hub user id is Hub's guest, whether the host allows
 * guest login, and which host user is the guest.
 */
package com.jetbrains.teamcity.ring.sync.accounts;

import com.jetbrains.teamcity.ring.RingId;
import com.jetbrains.teamcity.ring.RingSettings;

import jetbrains.buildServer.serverSide.auth.LoginConfiguration;
import jetbrains.buildServer.users.SUser;
import jetbrains.buildServer.users.UserModel;

import org.jetbrains.annotations.NotNull;

public class GuestUserProvider {
  @NotNull private final RingSettings myRingSettings;
  @NotNull private final LoginConfiguration myLoginConfiguration;
  @NotNull private final UserModel myUserModel;

  public GuestUserProvider(@NotNull RingSettings ringSettings,
                           @NotNull LoginConfiguration loginConfiguration,
                           @NotNull UserModel userModel) {
    myRingSettings = ringSettings;
    myLoginConfiguration = loginConfiguration;
    myUserModel = userModel;
  }

  public boolean isGuestUser(@NotNull RingId userRingId) {
    // Hub is asked for its guest user on every call, so each check costs a remote request and any
    // failure from that call reaches the caller.
    return userRingId.equals(RingId.createFrom(myRingSettings.getAccountsClient().getUserClient().getGuestUser()));
  }

  public boolean isGuestLoginAllowed() {
    return myLoginConfiguration.isGuestLoginAllowed();
  }

  @NotNull
  public SUser getGuestUser() {
    return myUserModel.getGuestUser();
  }
}
