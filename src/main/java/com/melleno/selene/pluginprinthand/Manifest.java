package com.melleno.selene.pluginprinthand;

/** Permission names declared in the manifest. */
public final class Manifest {
  /**
   * Lowercase name follows the Android-generated Manifest.permission convention.
   */
  public static final class permission {
    /** Permission for accessing the content provider. */
    public static final java.lang.String ACCESS="com.melleno.selene.CiQMobileContentProvider.ACCESS";
  }
}
