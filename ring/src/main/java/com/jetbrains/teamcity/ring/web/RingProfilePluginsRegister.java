/*
 * Registers profile plugins for an authentication module type; RingSsoAuthScheme calls it on
 * itself in its constructor.
 */
package com.jetbrains.teamcity.ring.web;

import jetbrains.buildServer.serverSide.auth.AuthModuleType;

import org.jetbrains.annotations.NotNull;

public interface RingProfilePluginsRegister {
    void registerProfilePluginsFor(@NotNull AuthModuleType authModuleType);
}
