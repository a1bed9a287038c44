/*
 * Implements RefreshTokenProvider by returning null for every user while holding the instance
 * lock.
 */
package com.jetbrains.teamcity.ring.auth;

import jetbrains.buildServer.users.User;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RefreshTokenProviderImpl implements RefreshTokenProvider {

    @Nullable
    @Override
    public synchronized String getRefreshToken(@NotNull User user) {
        return null;
    }

}
