package com.wn.retail.jpos113base.utils;

import java.net.JarURLConnection;
import java.net.URL;
import java.util.jar.Attributes;

/**
 * Reads the device service version from the MANIFEST.MF of the jar that
 * holds the service: the Implementation-Version of the entry named after the
 * service class.
 */
public final class WNManifestReader {

  private WNManifestReader() {
  }

  /** @return 1013001 for version 1.13.1; 0 when the manifest has no such entry */
  public static int getDeviceServiceVersion(Class<?> serviceClass) {
    try {
      URL url = serviceClass.getResource(serviceClass.getSimpleName() + ".class");
      if (url == null || !"jar".equals(url.getProtocol())) {
        return 0;
      }
      JarURLConnection connection = (JarURLConnection) url.openConnection();
      connection.setUseCaches(false);
      Attributes attributes = connection.getManifest().getAttributes(serviceClass.getName());
      String version = attributes == null ? null : attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
      if (version == null) {
        return 0;
      }
      String[] parts = version.split("\\.");
      return Integer.parseInt(parts[0]) * 1000000 + Integer.parseInt(parts[1]) * 1000 + Integer.parseInt(parts[2]);
    } catch (Exception e) {
      return 0;
    }
  }
}
