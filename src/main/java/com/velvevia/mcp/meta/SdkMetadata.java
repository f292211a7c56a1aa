package com.velvevia.mcp.meta;

import androidx.annotation.RestrictTo;

import com.velvevia.mcp.utils.McpLog;

import java.lang.reflect.Field;

/**
 * Provides access to build-time information injected by the SDK's build script.
 * <p>
 * This utility class retrieves metadata such as the SDK version, Git commit details,
 * and build time from a dynamically generated {@code BuildInfo} class.
 *
 * @apiNote For internal use only. Do not use in third-party applications.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class SdkMetadata {
    /**
     * Looked up by name at runtime so this class compiles without the generated class on the
     * classpath.
     */
    private final static String CLASS_NAME = "com.velvevia.mcp.buildinfo.BuildInfo";
    private final static String TAG = "SdkBuildInfo";

    // Private constructor to prevent instantiation of this utility class.
    private SdkMetadata() {}

    /**
     * Gets the string representation of the SDK's build time.
     *
     * @return The build time as a string, or {@code null} if not found.
     */
    public static String getBuildTime() {
        return getBuildConfigValue("BUILD_TIME", null);
    }

    /**
     * Gets the name of the Git branch from which the SDK was built.
     *
     * @return The Git branch name, or {@code null} if not found.
     */
    public static String getGitBranch() {
        return getBuildConfigValue("GIT_BRANCH", null);
    }

    /**
     * Gets the Git commit ID of the SDK build.
     *
     * @return The Git commit ID, or {@code null} if not found.
     */
    public static String getGitCommitId() {
        return getBuildConfigValue("GIT_COMMIT", null);
    }

    /**
     * Gets the Git email recorded for the SDK build.
     *
     * @return The email, or {@code null} if not found.
     */
    public static String getGitEmail() {
        return getBuildConfigValue("GIT_EMAIL", null);
    }

    /**
     * Gets the version name of the SDK.
     *
     * @return The SDK version name, or {@code null} if not found.
     */
    public static String getSdkVersion() {
        return getBuildConfigValue("SDK_VERSION", null);
    }

    /**
     * A generic reflective getter for fields from the generated {@code BuildInfo} class.
     *
     * @param fieldName The name of the static field to retrieve.
     * @param defaultValue The value to return if the field or class cannot be found.
     * @param <T> The expected type of the field's value.
     * @return The value of the field, or the {@code defaultValue} if not found or an exception occurs.
     * @apiNote This method uses reflection and may be fragile.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getBuildConfigValue(final String fieldName, final T defaultValue) {
        // Each failure is logged and answered with defaultValue, so callers never see a checked
        // exception. All the getters above pass null.
        try {
            Class<?> clazz = Class.forName(CLASS_NAME);
            // getField finds only public fields, including inherited ones.
            Field field = clazz.getField(fieldName);
            // A null receiver reads a static field. The cast to T is unchecked, so a value of
            // another type fails only where the caller uses it, not here.
            return (T) field.get(null);
        } catch (ClassNotFoundException e) {
            McpLog.w(TAG, "BuildConfig class not found", e);
        } catch (NoSuchFieldException e) {
            McpLog.w(TAG, "Field " + fieldName + " is not defined in BuildConfig", e);
        } catch (IllegalAccessException e) {
            McpLog.w(TAG, "Illegal access to field " + fieldName, e);
        }
        return defaultValue;
    }

}
