/*
 * Builds a ToolResult for one tool call through chained setters and copies the collected values
 * into a new ToolResult when build() is called. The constructor is private, so every builder
 * starts from create(), success() or failure(). Each setter stores one value and returns the same
 * builder, so calls chain in any order. Unset fields keep their defaults: not successful, error
 * code 0 and zero timings.
 */
package com.velvevia.mcp.tools.model;

import com.velvevia.mcp.data.ToolResult;

// 工具返回值构建器
public class ToolResultBuilder {

    /**
     * Private so that callers go through the static factories.
     */
    private ToolResultBuilder() {}

    /**
     * Defaults to false, so a builder is a failure result until isSuccess(true) is called.
     */
    private boolean isSuccess = false;
    private String javaType; // 实际返回值的类型
    /**
     * The content helpers at the end set this to "text", "image", "audio" or "resource".
     */
    private String contentType; // android mcp 协议支持的类型：text/image/audio/resource
    private String content; // 返回值
    private int errorCode = 0;
    private String errorMessage;
    private long startedAtMillis;
    /**
     * Stored as given unless timing() derives it from a start and an end time.
     */
    private long durationMillis;


    /**
     * Has the same effect as failure(), because isSuccess already defaults to false.
     */
    public static ToolResultBuilder create() {
        return new ToolResultBuilder();
    }

    public static ToolResultBuilder success() {
        return new ToolResultBuilder().isSuccess(true);
    }

    public static ToolResultBuilder failure() {
        return new ToolResultBuilder().isSuccess(false);
    }

    public static ToolResultBuilder failure(int errorCode, String errorMessage) {
        return new ToolResultBuilder().isSuccess(false).errorCode(errorCode).errorMessage(errorMessage);
    }

    public ToolResultBuilder isSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
        return this;
    }

    public ToolResultBuilder javaType(String javaType) {
        this.javaType = javaType;
        return this;
    }

    public ToolResultBuilder contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public ToolResultBuilder content(String content) {
        this.content = content;
        return this;
    }

    public ToolResultBuilder errorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public ToolResultBuilder errorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public ToolResultBuilder startedAtMillis(long startedAtMillis) {
        this.startedAtMillis = startedAtMillis;
        return this;
    }

    public ToolResultBuilder durationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
        return this;
    }

    /**
     * Duration is the end time minus the start time; for example, start 1000 and end 1250 store
     * 250. There is no ordering check, so an earlier end gives a negative duration.
     */
    public ToolResultBuilder timing(long startedAtMillis, long endedAtMillis) {
        this.startedAtMillis = startedAtMillis;
        this.durationMillis = endedAtMillis - startedAtMillis;
        return this;
    }

    public ToolResultBuilder timing(long startedAtMillis) {
        // Uses the current wall-clock time as the end, so call it right after the tool finishes.
        return timing(startedAtMillis, System.currentTimeMillis());
    }

    /**
     * Each call creates a new ToolResult from the current values, so setters called later do not
     * change results that were already built.
     */
    public ToolResult build() {
        ToolResult result = new ToolResult();
        result.isSuccess = this.isSuccess;
        result.javaType = this.javaType;
        result.contentType = this.contentType;
        result.content = this.content;
        result.errorCode = this.errorCode;
        result.errorMessage = this.errorMessage;
        result.startedAtMillis = this.startedAtMillis;
        result.durationMillis = this.durationMillis;

        return result;
    }

    // android mcp 协议支持的类型
    public ToolResultBuilder textContent(String content) {
        // Sets the type and the content together; a later content() call replaces the content but
        // keeps the type.
        return contentType("text").content(content);
    }

    public ToolResultBuilder imageContent(String content) {
        return contentType("image").content(content);
    }

    public ToolResultBuilder audioContent(String content) {
        return contentType("audio").content(content);
    }

    public ToolResultBuilder resourceContent(String content) {
        return contentType("resource").content(content);
    }
}
