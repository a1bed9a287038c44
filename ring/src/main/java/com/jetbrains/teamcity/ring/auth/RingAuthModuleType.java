package com.jetbrains.teamcity.ring.auth;

import jetbrains.buildServer.serverSide.auth.AuthModuleType;

/**
 * Marks the plugin's own auth module types.
 */
public interface RingAuthModuleType extends AuthModuleType {
}
