package com.wn.retail.jpos113base.utils;

/**
 * String helpers of the device services.
 */
public final class StringHelper {

  private StringHelper() {
  }

  /** @return "12100" for "$Revision: 12100 $" */
  public static String getVersionFromSVNRevision(String svnRevision) {
    return svnRevision.replaceAll("[^0-9]", "");
  }

  /** @return "2013-07-09" for "$LastChangedDate:: 2013-07-09 14:03:58#$" */
  public static String getDateFromSVNDate(String svnDate) {
    return svnDate.substring(svnDate.indexOf("::") + 2).trim().split(" ")[0];
  }
}
