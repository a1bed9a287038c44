/*
 * Filters Hub service DTOs, accepting only those whose application name and vendor both equal the
 * configured values. equals and hashCode are built from the same two fields.
 */
package com.jetbrains.teamcity.ring.sync.data.services;

import jetbrains.buildServer.util.filters.Filter;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.jetbrains.annotations.NotNull;

public class TrustedServiceRestriction implements Filter<ServiceJSON> {

  @NotNull
  private final String myApplicationName;
  @NotNull
  private final String myVendor;

  public TrustedServiceRestriction(@NotNull String applicationName, @NotNull String vendor) {
    myApplicationName = applicationName;
    myVendor = vendor;
  }

  @NotNull
  public String getApplicationName() {
    return myApplicationName;
  }

  @NotNull
  public String getVendor() {
    return myVendor;
  }

  @Override
  public boolean accept(@NotNull ServiceJSON serviceJSON) {
    // Both comparisons are exact and case-sensitive. A service with a null name or vendor is
    // rejected, because String.equals returns false for null.
    return myApplicationName.equals(serviceJSON.getApplicationName())
        && myVendor.equals(serviceJSON.getVendor());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof TrustedServiceRestriction)) return false;

    TrustedServiceRestriction that = (TrustedServiceRestriction)o;

    return myApplicationName.equals(that.myApplicationName) && myVendor.equals(that.myVendor);

  }

  @Override
  public int hashCode() {
    // The two field hashes are combined with the usual multiplier of 31, covering exactly the
    // fields that equals compares.
    int result = myApplicationName.hashCode();
    result = 31 * result + myVendor.hashCode();
    return result;
  }
}
