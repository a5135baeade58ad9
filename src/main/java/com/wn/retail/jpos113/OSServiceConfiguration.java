package com.wn.retail.jpos113;

import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

/**
 * Persistent configuration of a device service: the props of its logical
 * device's entry in jpos.xml, read through the JavaPOS config loader.
 */
public class OSServiceConfiguration {

  private final JposEntry entry;

  /**
   * @param subkey "service." + category + "." + logicalName
   * @throws IllegalArgumentException when jpos.xml has no entry of that logical name
   */
  public OSServiceConfiguration(String subkey) {
    String logicalName = subkey.substring(subkey.indexOf('.', subkey.indexOf('.') + 1) + 1);
    entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName);
    if (entry == null) {
      throw new IllegalArgumentException("no entry for logical name " + logicalName);
    }
  }

  /** @return the value of the prop, null when the entry has none of that name */
  public String getValue(String name) {
    Object value = entry.getPropertyValue(name);
    return value == null ? null : value.toString();
  }
}
