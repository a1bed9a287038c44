/*
 * Identifies a resource by the service it belongs to plus a key. Keys are compared without regard
 * to letter case, so two ids whose keys differ only in case are treated as the same resource,
 * including in hash-based collections.
 */
package com.jetbrains.teamcity.ring.sync.data.util;

import com.jetbrains.teamcity.ring.RingId;

import org.jetbrains.annotations.NotNull;

public class ResourceId {
    @NotNull
    private final RingId myServiceId;

    @NotNull
    private final String myKey;

    public ResourceId(@NotNull RingId serviceId, @NotNull String key) {
        myServiceId = serviceId;
        myKey = key;
    }

    @NotNull
    public RingId getServiceId() {
        return myServiceId;
    }

    @NotNull
    public String getKey() {
        return myKey;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof ResourceId && myServiceId.equals(((ResourceId) o).myServiceId) && myKey.equalsIgnoreCase(((ResourceId) o).myKey));
    }

    @Override
    public int hashCode() {
        int result = myServiceId.hashCode();
        // The key is lowercased here so the hash matches the case-insensitive equals: "Abc" and
        // "ABC" produce the same hash.
        result = 31 * result + myKey.toLowerCase().hashCode();
        return result;
    }
}
