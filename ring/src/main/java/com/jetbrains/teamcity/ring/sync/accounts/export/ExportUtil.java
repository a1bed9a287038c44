/*
 * Helpers for exporting to Hub. isToExport treats a holder as pending export when its stored Hub
 * id is missing or blank. exportUserDetails appends one details entry to a user DTO.
 */
package com.jetbrains.teamcity.ring.sync.accounts.export;

import com.jetbrains.teamcity.ring.RingConstants;
import com.jetbrains.teamcity.ring.RingId;

import java.util.ArrayList;
import java.util.Collection;

import jetbrains.buildServer.users.PropertyHolder;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.jetpass.rest.dto.UserJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExportUtil {

  public static boolean isToExport(@NotNull PropertyHolder propertyHolder) {
    return RingId.createFrom(propertyHolder.getPropertyValue(RingConstants.RING_ID_PROPERTY)) == null;
  }

  public static void exportUserDetails(@NotNull DetailsJSON detailsJSON, @NotNull UserJSON userJSON) {
    // The existing details are copied into a new list, the entry is added, and the list is set
    // back. A null details value is handled this way, and the iterable returned by getDetails is
    // not modified.
    Collection<DetailsJSON> details = getOrCreateCollection(userJSON.getDetails());
    details.add(detailsJSON);

    userJSON.setDetails(details);
  }

  @NotNull
  private static Collection<DetailsJSON> getOrCreateCollection(@Nullable Iterable<DetailsJSON> details) {
    Collection<DetailsJSON> result = new ArrayList<DetailsJSON>();
    if (details != null) {
      for (DetailsJSON detailsJSON : details) {
        result.add(detailsJSON);
      }
    }

    return result;
  }
}
