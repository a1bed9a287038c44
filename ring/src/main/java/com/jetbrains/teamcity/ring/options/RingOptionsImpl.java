/*
 * Holds boolean option values for a fixed descriptor list and converts them to and from
 * Properties. The values map is never changed in place: readFrom and setValues build a new map and
 * swap it into the volatile field, and each read takes the field once, so it sees one whole map.
 */
package com.jetbrains.teamcity.ring.options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * Each option is stored under its descriptor's key; an option with no stored value takes the
 * descriptor's default.
 */
public class RingOptionsImpl implements RingOptions {
  @NotNull private final List<RingOptionDescriptor> myDescriptors;
  @NotNull private volatile Map<String, Boolean> myValues = new HashMap<String, Boolean>();

  public RingOptionsImpl(@NotNull List<RingOptionDescriptor> descriptors) {
    myDescriptors = descriptors;
  }

  public void readFrom(@NotNull Properties properties) {
    final Map<String, Boolean> values = new HashMap<String, Boolean>();
    // Only descriptor keys are read; other properties are ignored.
    for (RingOptionDescriptor descriptor : myDescriptors) {
      final String value = properties.getProperty(descriptor.getKey());
      // A key missing from the properties stays missing, so isEnabled falls back to the default;
      // any text other than "true" in any case, e.g. "yes", reads as false.
      if (value != null) {
        values.put(descriptor.getKey(), Boolean.parseBoolean(value));
      }
    }
    myValues = values;
  }

  public void writeTo(@NotNull Properties properties) {
    // Taken once so the loop writes from one map even if it is swapped meanwhile.
    final Map<String, Boolean> values = myValues;
    for (RingOptionDescriptor descriptor : myDescriptors) {
      final Boolean value = values.get(descriptor.getKey());
      if (value == null) {
        // Removing the key keeps a later readFrom from finding an old value, so the default
        // applies again.
        properties.remove(descriptor.getKey());
      } else {
        properties.setProperty(descriptor.getKey(), value.toString());
      }
    }
  }

  @NotNull
  public Map<String, Boolean> getValues() {
    return new HashMap<String, Boolean>(myValues);
  }

  public void setValues(@NotNull Map<String, Boolean> values) {
    // Copied so later changes to the caller's map have no effect; keys that no descriptor names
    // are kept here but never written or looked up.
    myValues = new HashMap<String, Boolean>(values);
  }

  @NotNull
  @Override
  public List<RingOptionDescriptor> getDescriptors() {
    return myDescriptors;
  }

  @NotNull
  @Override
  public List<RingOption> getOptions() {
    final List<RingOption> options = new ArrayList<RingOption>();
    for (final RingOptionDescriptor descriptor : myDescriptors) {
      // Taken now: the returned options don't follow later value changes.
      final boolean enabled = isEnabled(descriptor);
      options.add(new RingOption() {
        @NotNull
        @Override
        public RingOptionDescriptor getDescriptor() {
          return descriptor;
        }

        @Override
        public boolean isEnabled() {
          return enabled;
        }
      });
    }
    return options;
  }

  @Override
  public boolean isEnabled(@NotNull RingOptionDescriptor descriptor) {
    final Boolean value = myValues.get(descriptor.getKey());
    return value == null ? descriptor.getDefaultValue() : value;
  }
}
