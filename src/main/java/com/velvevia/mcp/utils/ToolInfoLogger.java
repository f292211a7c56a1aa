/*
 * Formats ToolInfo objects and their parameter, return and annotation parts as multi-line text
 * blocks, and writes each block as one debug-level McpLog entry. Each public log overload wraps
 * private section writers between start and end banners in one StringBuilder. log(ToolInfo) runs
 * all three sections in a fixed order after the basic fields. Null inputs produce a placeholder
 * line instead of an exception.
 */
package com.velvevia.mcp.utils;

import com.velvevia.mcp.data.AnnotationInfo;
import com.velvevia.mcp.data.ParameterInfo;
import com.velvevia.mcp.data.ReturnInfo;
import com.velvevia.mcp.data.ToolInfo;

import java.util.List;

/**
 * ToolInfo日志打印工具类
 * 
 * <p>提供完整的ToolInfo及其子对象的日志输出功能，包括：
 * <ul>
 *   <li>工具基本信息（名称、描述、包名）</li>
 *   <li>参数信息（序号、名称、描述、类型、是否必需、默认值）</li>
 *   <li>返回值信息（类型、描述等）</li>
 *   <li>注解信息（Title、各类Hint）</li>
 * </ul>
 */
public class ToolInfoLogger {

    /**
     * 日志标签
     */
    private static final String TAG = "ToolInfoLogger";

    /**
     * 打印完整的ToolInfo对象（包括所有子对象）
     * 
     * @param toolInfo 工具信息对象
     */
    public static void log(ToolInfo toolInfo) {
        // A null ToolInfo is logged as a single line, and the section writers are never reached.
        if (toolInfo == null) {
            McpLog.d(TAG, "ToolInfo is null");
            return;
        }

        StringBuilder sb = new StringBuilder();
        // The leading newline makes the whole block start on a fresh line within the logged
        // message.
        sb.append("\n================ ToolInfo Start ================\n");
        
        // 基本信息
        sb.append("Name: ").append(toolInfo.name).append("\n");
        sb.append("Description: ").append(toolInfo.description).append("\n");
        sb.append("Package Name: ").append(toolInfo.packageName).append("\n");
        
        // 参数信息
        logParameters(sb, toolInfo.parameters);

        // 返回值信息
        logReturnInfo(sb, toolInfo.returnInfo);

        // 注解信息
        logAnnotationInfo(sb, toolInfo.annotation);

        sb.append("================ ToolInfo End ==================\n");
        
        // The text is built whatever the debug flag is, but McpLog.d drops it unless McpLog debug
        // mode is on.
        McpLog.d(TAG, sb.toString());
    }

    /**
     * 打印参数列表
     * 
     * @param parameters 参数列表
     */
    public static void log(List<ParameterInfo> parameters) {
        // A null or empty list is accepted here, because logParameters prints "No parameters." for
        // both.
        StringBuilder sb = new StringBuilder();
        sb.append("\n================ Parameters Log Start ================\n");
        logParameters(sb, parameters);
        sb.append("================ Parameters Log End ==================\n");
        McpLog.d(TAG, sb.toString());
    }

    /**
     * 打印返回值信息
     * 
     * @param returnInfo 返回值信息
     */
    public static void log(ReturnInfo returnInfo) {
        // A null ReturnInfo prints "No return info." between the banners instead of failing.
        StringBuilder sb = new StringBuilder();
        sb.append("\n================ ReturnInfo Log Start ================\n");
        logReturnInfo(sb, returnInfo);
        sb.append("================ ReturnInfo Log End ==================\n");
        McpLog.d(TAG, sb.toString());
    }

    /**
     * 打印注解信息
     * 
     * @param annotations 注解信息
     */
    public static void log(AnnotationInfo annotations) {
        // A null AnnotationInfo likewise prints "No annotations." between the banners.
        StringBuilder sb = new StringBuilder();
        sb.append("\n================ Annotations Log Start ================\n");
        logAnnotationInfo(sb, annotations);
        sb.append("================ Annotations Log End ==================\n");
        McpLog.d(TAG, sb.toString());
    }

    /**
     * 内部方法：打印参数列表
     * 
     * @param sb StringBuilder
     * @param parameters 参数列表
     */
    private static void logParameters(StringBuilder sb, List<ParameterInfo> parameters) {
        sb.append("--- Parameters ---\n");
        if (parameters == null || parameters.isEmpty()) {
            sb.append("  No parameters.\n");
            return;
        }

        // Parameters are printed in list order with no separator between entries. The printed
        // index is each entry's own index field, not its position in the list.
        for (ParameterInfo param : parameters) {
            sb.append("  Index: ").append(param.index).append("\n");
            sb.append("  Name: ").append(param.name).append("\n");
            sb.append("  Description: ").append(param.description).append("\n");
            sb.append("  Java Type: ").append(param.javaType).append("\n");
            sb.append("  Required: ").append(param.required).append("\n");
            // StringBuilder.append(Object) writes the word null for a null reference, so a missing
            // default value or description shows up that way.
            sb.append("  Default Value: ").append(param.defaultValue).append("\n");
        }
    }

    /**
     * 内部方法：打印返回值信息
     * 
     * @param sb StringBuilder
     * @param returnInfo 返回值信息
     */
    private static void logReturnInfo(StringBuilder sb, ReturnInfo returnInfo) {
        sb.append("--- Return Info ---\n");
        if (returnInfo == null) {
            sb.append("  No return info.\n");
            return;
        }

        sb.append("  Description: ").append(returnInfo.description).append("\n");
        sb.append("  Java Type: ").append(returnInfo.javaType).append("\n");
        sb.append("  Prompt Message Content: ").append(returnInfo.promptMessageContent).append("\n");
    }

    /**
     * 内部方法：打印注解信息
     * 
     * @param sb StringBuilder
     * @param annotations 注解信息
     */
    private static void logAnnotationInfo(StringBuilder sb, AnnotationInfo annotations) {
        sb.append("--- Annotations ---\n");
        if (annotations == null) {
            sb.append("  No annotations.\n");
            return;
        }

        // The title and the four hints are printed as stored, one per line, in this fixed order.
        sb.append("  Title: ").append(annotations.title).append("\n");
        sb.append("  Read Only Hint: ").append(annotations.readOnlyHint).append("\n");
        sb.append("  Destructive Hint: ").append(annotations.destructiveHint).append("\n");
        sb.append("  Idempotent Hint: ").append(annotations.idempotentHint).append("\n");
        sb.append("  Open World Hint: ").append(annotations.openWorldHint).append("\n");
    }
}
