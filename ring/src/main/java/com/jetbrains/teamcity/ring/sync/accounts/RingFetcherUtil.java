/*
 * Static helpers for Hub user data and paging: pull the LDAP login or the verified email out of a
 * UserJSON, and gather every item of a paged listing into one list.
 */
package com.jetbrains.teamcity.ring.sync.accounts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import jetbrains.jetpass.client.accounts.Page;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.jetpass.rest.dto.EmailJSON;
import jetbrains.jetpass.rest.dto.LdapDetailsJSON;
import jetbrains.jetpass.rest.dto.UserJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RingFetcherUtil {
  private static final int PAGE_SIZE = 100;

  @Nullable
  public static String getLdapLogin(@NotNull UserJSON userJSON) {
    if (userJSON.getDetails() != null) {
      for (DetailsJSON details : userJSON.getDetails()) {
        if (details instanceof LdapDetailsJSON) {
          // The first LDAP details entry wins; null when there is none or no details at all.
          return ((LdapDetailsJSON)details).getUserid();
        }
      }
    }
    return null;
  }

  @Nullable
  public static String getVerifiedEmail(@NotNull UserJSON userJSON) {
    EmailJSON email = userJSON.getProfile() == null ? null : userJSON.getProfile().getEmail();
    return email != null && Boolean.TRUE.equals(email.getVerified()) ? email.getEmail() : null;
  }

  /**
   * Reads every page; the loader gets (skip, top).
   */
  @NotNull
  public static <T> List<T> loadAll(@NotNull BiFunction<Integer, Integer, Page<T>> pageLoader) {
    List<T> result = new ArrayList<T>();
    Page<T> page;
    do {
      // skip is the count loaded so far, so a short page still leads to the right next offset.
      page = pageLoader.apply(result.size(), PAGE_SIZE);
      // An empty page also ends the loop, so a total larger than what Hub returns can't loop
      // forever.
      if (page.getItems() == null || page.getItems().isEmpty()) break;
      result.addAll(page.getItems());
    } while (page.getTotal() != null && result.size() < page.getTotal());
    return result;
  }
}
