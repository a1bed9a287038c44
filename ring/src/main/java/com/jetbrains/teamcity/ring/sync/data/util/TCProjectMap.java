/*
 * Turns a project key of a given service into the keys of the linked resources, using the
 * ProjectMap logic inherited with the fixed type "teamcity-project" passed to the superclass
 * constructor.
 */
package com.jetbrains.teamcity.ring.sync.data.util;

import com.jetbrains.teamcity.ring.RingId;

import java.util.ArrayList;
import java.util.Collection;

import jetbrains.jetpass.rest.dto.ResourceJSON;

import org.jetbrains.annotations.NotNull;

public class TCProjectMap extends ProjectMap {

    public TCProjectMap(@NotNull Collection<ResourceJSON> resources, @NotNull String keyProjectType) {
        super(resources, keyProjectType, "teamcity-project");
    }

    @NotNull
    public Collection<String> mapProjectKey(@NotNull RingId serviceId, @NotNull String key) {
        // Only the key of each matched ResourceId is kept and its service is dropped, so an empty
        // list comes back when nothing matches.
        Collection<String> result = new ArrayList<>();
        for (ResourceId resourceId : super.mapProjectResource(serviceId, key)) {
            result.add(resourceId.getKey());
        }
        return result;
    }

}
