package com.jetbrains.teamcity.ring;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class SettingsTest {
  private static StandIns ourStandIns;

  @BeforeAll
  static void start() throws Exception {
    ourStandIns = StandIns.start("", null);
  }

  @AfterAll
  static void stop() throws Exception {
    ourStandIns.close();
  }

  @Test
  void startCopiesDefaultsAndReadsSettings() throws Exception {
    assertTrue(new File(ourStandIns.configDir, "_auth/hub.xml").isFile());
    RingSettingsImpl settings = ourStandIns.bean(RingSettingsImpl.class);
    assertTrue(settings.isRingIntegrationEnabled());
    assertEquals(ourStandIns.hub.getUrl(), settings.getHubBaseUrl());
    assertNull(ourStandIns.bean(HubStatusProvider.class).getHubStatus().getErrorMessage(), ourStandIns.bean(HubStatusProvider.class).getHubStatus().getMessage());
  }
}
