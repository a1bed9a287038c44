/*
 * Checks single sign-on through Hub end to end, with one StandIns pair shared by every test and a
 * fresh Browser per scenario so that cookies from one login never carry over. hubForm takes a Hub
 * URL the host redirected to, submits Hub's login form and walks the redirects back to the host.
 * force rewrites auth-config.xml and reloads it to switch the Hub-SSO module's force property.
 * Tests that turn force on switch it off again in finally, because the other tests on the shared
 * host expect the host's own login page.
 */
package com.jetbrains.teamcity.ring;

import java.io.File;
import java.net.URLEncoder;

import jetbrains.buildServer.serverSide.impl.auth.LoginConfigurationImpl;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class HubSsoTest {
  private static StandIns ourStandIns;
  private static String ourUrl;

  @BeforeAll
  static void start() throws Exception {
    // Empty extra settings and a null auth config, so the plugin's preset auth configuration
    // applies.
    ourStandIns = StandIns.start("", null);
    ourUrl = ourStandIns.host.getUrl();
  }

  @AfterAll
  static void stop() throws Exception {
    ourStandIns.close();
  }

  @Test
  void loginLinkLogsInThroughHubForm() throws Exception {
    StandIns.Browser browser = ourStandIns.browser();
    // Without a session, the admin page is followed through its redirects to the host's login
    // page, which must offer the Hub login link.
    StandIns.Response login = browser.follow(browser.get(ourUrl + "/admin/editUser.html?userId=3"));
    assertTrue(login.body.contains("href=\"/hubPlugin/login.html?force=true\""), login.body);
    // Requesting that link answers with a redirect to Hub, and its Location is what hubForm
    // drives.
    StandIns.Response page = hubForm(browser, browser.get(ourUrl + "/hubPlugin/login.html?force=true").location, "alice", "alice");
    assertTrue(page.connection.getURL().toString().endsWith("/admin/editUser.html?userId=3"), page.toString());
    // The requested user page itself is rendered, not a login page, so alice's Hub login created a
    // host session.
    assertTrue(page.body.contains("bob (Bob"), page.body);
  }

  @Test
  void forcedLoginGoesToStateOnThisHostOnlyAndLogoutGoesThroughHub() throws Exception {
    force(true);
    try {
      StandIns.Browser browser = ourStandIns.browser();
      // With force on, a protected page redirects straight to Hub, with no host login page in
      // between.
      StandIns.Response page = hubForm(browser, browser.get(ourUrl + "/admin/editUser.html?userId=2").location, "bob", "bob");
      assertTrue(page.connection.getURL().toString().endsWith("/admin/editUser.html?userId=2"), page.toString());
      StandIns.Response logout = browser.get(ourUrl + "/logout.html");
      // Under force, logout goes through Hub's authorization endpoint and must carry
      // request_credentials=required.
      assertTrue(logout.location.startsWith(ourStandIns.hub.getUrl() + "/api/rest/oauth2/auth?"), logout.toString());
      assertTrue(logout.location.contains("request_credentials=required"), logout.location);

      // An absolute foreign URL and a protocol-relative one are both refused as state, so after
      // login the host lands on its own overview page.
      for (String state : new String[]{"http://evil.example.com/admin/editUser.html", "//evil.example.com/admin/editUser.html"}) {
        browser = ourStandIns.browser();
        // Drops the state parameter the host sent, so that only the state appended below reaches
        // Hub.
        String hub = browser.get(ourUrl + "/admin/editUser.html?userId=2").location.replaceAll("&state=[^&]*", "");
        page = hubForm(browser, hub + "&state=" + URLEncoder.encode(state, "UTF-8"), "bob", "bob");
        assertEquals(ourUrl + "/overview.html", page.connection.getURL().toString());
      }
    } finally {
      force(false);
    }
    // With force off again, a form login followed by logout ends at the host's own login page
    // instead of Hub.
    assertEquals(ourUrl + "/login.html", logInAndOut(ourStandIns.browser()).location);
  }

  @Test
  void failedHubLoginShowsLoginPageWithRelogin() throws Exception {
    StandIns.Browser browser = ourStandIns.browser();
    // A wrong Hub password brings back the host login page with a relogin link.
    assertRelogin(hubForm(browser, browser.get(ourUrl + "/hubPlugin/login.html?force=true").location, "alice", "wrong"));
    force(true);
    // With a filter that admits only alice, carol passes Hub's form but the host refuses her and
    // shows the relogin link.
    ourStandIns.changeSetting("hub.users.filter", "login: alice");
    try {
      browser = ourStandIns.browser();
      assertRelogin(hubForm(browser, browser.get(ourUrl + "/overview.html").location, "carol", "carol"));
    } finally {
      ourStandIns.changeSetting("hub.users.filter", "");
      force(false);
    }
  }

  private static void assertRelogin(@NotNull StandIns.Response page) {
    assertTrue(page.body.contains("href=\"/hubPlugin/login.html?force=true&relogin=true\""), page.toString());
  }

  @NotNull
  private static StandIns.Response logInAndOut(@NotNull StandIns.Browser browser) throws Exception {
    browser.follow(browser.login(ourUrl, "admin", "admin"));
    return browser.get(ourUrl + "/logout.html");
  }

  @NotNull
  private static StandIns.Response hubForm(@NotNull StandIns.Browser browser, @NotNull String hub, @NotNull String login, @NotNull String password) throws Exception {
    // Fails early if the redirect does not point at Hub or Hub does not serve a password form.
    assertTrue(hub.startsWith(ourStandIns.hub.getUrl()), hub);
    assertTrue(browser.get(hub).body.contains("name=\"password\""));
    StandIns.Response page = browser.post(hub, "login", login, "password", password);
    // Follows at most nine redirects after the form post, so a redirect loop fails the assertions
    // instead of hanging the test.
    for (int i = 0; i < 9 && page.location != null; i++) page = browser.get(page.location);
    return page;
  }

  private static void force(boolean force) throws Exception {
    // Guest login off, the Hub-SSO module with the given force, then the Default module; reload
    // makes the host apply the rewritten file at once.
    StandIns.write(new File(ourStandIns.configDir, "auth-config.xml"), StandIns.authConfig(false,
      "<auth-module type=\"Hub-SSO\"><properties><property name=\"force\" value=\"" + force + "\"/></properties></auth-module>", "Default"));
    ourStandIns.bean(LoginConfigurationImpl.class).reload();
  }
}
