package com.velvevia.mcp.tools;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velvevia.mcp.common.McpStatus;
import com.velvevia.mcp.data.ToolResult;
import com.velvevia.mcp.tools.model.ToolResultBuilder;
import com.velvevia.mcp.utils.JsonSerializer;

/**
 * 工具结果工具函数类，提供便捷的工具执行结果构建方法
 * 
 * 该类提供了一系列静态方法来简化工具执行结果的创建，
 * 避免在工具方法中重复编写JSON构造等样板代码。
 * 
 * 使用示例：
 * <pre>
 * {@code
 * @McpTool(name = "example.tool", description = "示例工具")
 * public ToolResult exampleTool() {
 *     // 返回文本内容
 *     return ToolResults.successText("操作完成");
 *
 *     // 返回图片内容
 *     return ToolResults.successImage(imageContentJson);
 *
 *     // 返回失败结果
 *     return ToolResults.failure(McpStatus.TOOL_EXECUTION_ERROR, "操作失败");
 * }
 * }
 * </pre>
 *
 */
public final class ToolResults {
    
    private ToolResults() {
        // 工具类，防止实例化
    }
    
    /**
     * 创建文本内容成功结果
     *
     * @param text 文本内容
     * @return 成功的ToolResult
     */
    public static ToolResult successText(@Nullable String text) {
        // 使用 JsonSerializer 对文本做 JSON 序列化，避免手写拼接出错
        String json = JsonSerializer.toJson(text);
        // Uses the same serializer ToolExecutor applies to a tool's return value, so this matches
        // what a method returning String would produce.
        return ToolResultBuilder.success()
                .javaType("java.lang.String")
                .contentType("text")
                .content(json)
                .build();
    }
    
    /**
     * 创建图片内容成功结果
     * 
     * @param imageContentJson 图片内容（JSON字符串）
     * @return 成功的ToolResult
     */
    public static ToolResult successImage(@NonNull String imageContentJson) {
        // Content is stored as given, so the caller must supply already serialized JSON. The audio
        // and resource variants below work the same way.
        return ToolResultBuilder.success()
            .javaType("java.lang.String")  // 图片工具通常返回JSON字符串
            .contentType("image")
            .content(imageContentJson)
            .build();
    }
    
    /**
     * 创建音频内容成功结果
     * 
     * @param audioContentJson 音频内容（JSON字符串）
     * @return 成功的ToolResult
     */
    public static ToolResult successAudio(@NonNull String audioContentJson) {
        return ToolResultBuilder.success()
            .javaType("java.lang.String")  // 音频工具通常返回JSON字符串
            .contentType("audio")
            .content(audioContentJson)
            .build();
    }
    
    /**
     * 创建资源内容成功结果
     * 
     * @param resourceLinkJson 资源内容（JSON字符串）
     * @return 成功的ToolResult
     */
    public static ToolResult successResource(@NonNull String resourceLinkJson) {
        return ToolResultBuilder.success()
            .javaType("java.lang.String")  // 资源工具通常返回JSON字符串
            .contentType("resource")
            .content(resourceLinkJson)
            .build();
    }
    
    /**
     * 创建成功结果（使用指定的contentType和内容）
     *
     * @param contentType MCP协议内容类型（如 "text" / "image" / ...）
     * @param contentPayload  内容负载（已序列化为JSON或原始字符串）
     * @param javaType Java 返回类型，可为 null（null 时使用 java.lang.String）
     * @return 成功的ToolResult
     */
    public static ToolResult success(@NonNull String contentType, @Nullable String contentPayload, @Nullable String javaType) {
        // contentPayload is not serialized. A null javaType becomes "java.lang.String".
        return ToolResultBuilder.success()
            .javaType(javaType == null ? "java.lang.String" : javaType)
            .contentType(contentType)
            .content(contentPayload)
            .build();
    }
    
    /**
     * 创建失败结果
     * 
     * @param errorCode 错误码
     * @param errorMessage 错误信息
     * @return 失败的ToolResult
     */
    public static ToolResult failure(int errorCode, @NonNull String errorMessage) {
        // Failures built here carry no timing information.
        return ToolResultBuilder.failure(errorCode, errorMessage).build();
    }

    /**
     * 创建失败结果（使用状态枚举）
     *
     * @param status 状态枚举
     * @param message 错误详情
     * @return 失败的ToolResult
     */
    public static ToolResult failure(@NonNull McpStatus status, @NonNull String message) {
        // Only the enum's numeric code is stored, not the enum itself.
        return ToolResultBuilder.failure(status.getCode(), message).build();
    }
}
