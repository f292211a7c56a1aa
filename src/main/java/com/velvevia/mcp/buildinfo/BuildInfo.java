/*
 * Holds fixed build and version metadata strings as compile-time constants in a holder class that
 * cannot be instantiated.
 */
package com.velvevia.mcp.buildinfo;

public final class BuildInfo {
  private BuildInfo() {}
  public static final String GIT_COMMIT = "unknown";
  public static final String GIT_BRANCH = "unknown";
  public static final String GIT_EMAIL = "developer@mail.example";
  public static final String BUILD_TIME = "2025-09-08 09:36:03";
  public static final String SDK_VERSION = "0.7.1-alpha";
}
