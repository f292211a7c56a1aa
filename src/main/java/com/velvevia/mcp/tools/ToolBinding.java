/*
 * Builds, once at construction, the metadata for one annotated tool method and keeps it with the
 * target instance and Method for later reflective calls. The constructor runs createToolInfo,
 * which calls the private create helpers in turn to derive name, description, parameter list,
 * return info and behaviour hints from the McpTool annotation, falling back to the Java method
 * name where the annotation leaves a text empty. The public getters only read that cached
 * ToolInfo, so anything derived here is what ToolExecutor later uses to map Bundle keys, types and
 * defaults onto the method's arguments.
 */
package com.velvevia.mcp.tools;

import androidx.annotation.RestrictTo;

import com.velvevia.mcp.data.AnnotationInfo;
import com.velvevia.mcp.data.ParameterInfo;
import com.velvevia.mcp.data.ReturnInfo;
import com.velvevia.mcp.data.ToolInfo;
import com.velvevia.mcp.protocol.annotations.McpParam;
import com.velvevia.mcp.protocol.annotations.McpTool;
import com.velvevia.mcp.utils.McpLog;
import com.velvevia.mcp.utils.TypeConverter;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

/**
 * 封装单个 @McpTool 方法的绑定元数据：实例、方法、注解以及解析后的名称/描述等信息。
 * 标记为仅供内部使用（@RestrictTo(LIBRARY)），因此不会被导出到公共 SDK 表面。
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ToolBinding {

    private static final String TAG = "ToolBinding";

    /**
     * Type name used when a parameter's Java type cannot be read, and as the return type when
     * building the return info fails.
     */
    private static final String STRING_TYPE = "String";

    /**
     * Appended to a parameter name when no description is given, so a parameter "count" is
     * described as "count parameter".
     */
    private static final String PARAMETER_SUFFIX = " parameter";

    /**
     * Object the method is invoked on; ToolExecutor passes it to Method.invoke together with
     * mMethod.
     */
    private final Object mInstance;
    private final Method mMethod;
    private final McpTool mMcpTool;

    /**
     * Computed once in the constructor and returned as the same object by every getter, so a
     * caller that changes its fields or parameter list changes what later executions see.
     */
    private final ToolInfo mToolInfo;

    /**
     * The three fields must be assigned before createToolInfo runs, because every create helper
     * reads mMcpTool and mMethod.
     */
    public ToolBinding(Object instance, Method method, McpTool mcpTool, String toolName, String packageName) {
        mInstance = instance;
        mMethod = method;
        mMcpTool = mcpTool;

        mToolInfo = createToolInfo(toolName, packageName);
    }

    /**
     * ToolProvider.registerTool uses this form, so registered tools carry a null packageName in
     * their ToolInfo.
     */
    public ToolBinding(Object instance, Method method, McpTool mcpTool) {
        this(instance, method, mcpTool, null, null);
    }

    /**
     * An empty annotation name falls back to the method name, so a method add with name "" is
     * called "add", the same key ToolProvider computes for its registry.
     */
    private String createName() {
        return mMcpTool.name().isEmpty() ? mMethod.getName() : mMcpTool.name();
    }

    private String createTitle() {
        return mMcpTool.title().isEmpty() ? mMethod.getName() : mMcpTool.title();
    }

    public String getName() {
        return mToolInfo.name;
    }

    public String getTitle() {
        return mToolInfo.annotation.title;
    }

    /**
     * Falls back to the method name rather than an empty string, so the schema always has
     * description text.
     */
    private String createDescription() {
        return mMcpTool.description().isEmpty() ? mMethod.getName() : mMcpTool.description();
    }

    public String getDescription() {
        return mToolInfo.description;
    }

    public Object getInstance() {
        return mInstance;
    }

    public Method getMethod() {
        return mMethod;
    }

    /**
     * Entries are added in index order, and ToolExecutor builds its argument array in this list's
     * order, so the list order must match the method's parameter order.
     */
    private List<ParameterInfo> createParameters() {
        List<ParameterInfo> parameterInfos = new ArrayList<>();
        try {
            // 优先使用方法级注解；如果没有定义则回退到参数注解
            McpParam[] definedParams = mMcpTool.params();
            // With method-level params, their count sets the list length rather than the method's
            // arity; ToolExecutor then builds an argument array of this length.
            if (definedParams.length > 0) {
                Parameter[] methodParameters = mMethod.getParameters();
                // 使用定义的参数注解（按index顺序）
                for (int index = 0; index < definedParams.length; index++) {
                    McpParam definedParam = definedParams[index];

                    ParameterInfo paramInfo = new ParameterInfo();
                    paramInfo.index = index;

                    String finalName;
                    // 名称优先级：注解.name -> 方法参数名
                    if (definedParam != null && !definedParam.name().isEmpty()) {
                        finalName = definedParam.name();
                    } else {
                        // Reflection gives real names only when parameter names are kept at
                        // compile time. Otherwise names like "arg0" are used, and these become the
                        // Bundle keys.
                        // An entry past the method's parameters takes reflection's form, "argN".
                        finalName = index < methodParameters.length ? methodParameters[index].getName() : "arg" + index;
                    }

                    paramInfo.name = finalName;
                    // 描述属性在MCP的schema中是必需的。如果省略，提供一个默认值。
                    paramInfo.description = definedParam.description().isEmpty() ? finalName + PARAMETER_SUFFIX : definedParam.description();
                    // The type is looked up by position; an entry beyond the method's parameters,
                    // or any failure while reading types, is treated as a String.
                    try {
                        Class<?>[] pts = mMethod.getParameterTypes();
                        if (index < pts.length && pts[index] != null) {
                            // This branch passes the raw Class, whereas the per-parameter branch
                            // passes the parameterized type.
                            paramInfo.javaType = TypeConverter.getCanonicalTypeName(pts[index]);
                        } else {
                            paramInfo.javaType = STRING_TYPE;
                        }
                    } catch (Throwable t) {
                        paramInfo.javaType = STRING_TYPE;
                    }
                    paramInfo.required = definedParam.required();
                    // An empty default is stored as null, so ToolExecutor skips to the type's zero
                    // value; a String parameter with default "" therefore still receives "".
                    paramInfo.defaultValue = definedParam.defaultValue().isEmpty() ? null : definedParam.defaultValue();
                    parameterInfos.add(paramInfo);
                }
            } else {
                // 回退到参数注解
                Parameter[] methodParameters = mMethod.getParameters();
                // Every Java parameter is listed, annotated or not, with the same reflection
                // naming as the branch above.
                for (int index = 0; index < methodParameters.length; index++) {
                    Parameter parameter = methodParameters[index];
                    McpParam paramAnnotation = parameter.getAnnotation(McpParam.class);

                    String paramName;
                    if (paramAnnotation != null && !paramAnnotation.name().isEmpty()) {
                        paramName = paramAnnotation.name();
                    } else {
                        paramName = parameter.getName();
                    }

                    String paramDescription = paramAnnotation != null ? 
                        (paramAnnotation.description().isEmpty() ? paramName + PARAMETER_SUFFIX : paramAnnotation.description()) : 
                        paramName + PARAMETER_SUFFIX;

                    String javaType = TypeConverter.getCanonicalTypeName(parameter.getParameterizedType());

                    // A parameter without @McpParam counts as required.
                    boolean required = paramAnnotation == null || paramAnnotation.required();

                    String defaultValue = paramAnnotation != null && !paramAnnotation.defaultValue().isEmpty() ? 
                        paramAnnotation.defaultValue() : null;

                    ParameterInfo paramInfo = new ParameterInfo();
                    paramInfo.index = index;
                    paramInfo.name = paramName;
                    paramInfo.description = paramDescription;
                    paramInfo.javaType = javaType;
                    paramInfo.required = required;
                    paramInfo.defaultValue = defaultValue;
                    parameterInfos.add(paramInfo);
                }
            }
        } catch (SecurityException e) {
            McpLog.e(TAG, "Error creating parameter info for tool: " + getName(), e);
        }
        return parameterInfos;
    }

    public List<ParameterInfo> getParameters() {
        return mToolInfo.parameters;
    }

    /**
     * The return description falls back to "Return value of type " plus the canonical type name;
     * promptMessageContent is passed through unchanged and ToolExecutor uses it as the result's
     * content type.
     */
    private ReturnInfo createReturnInfo() {
        try {
            String javaType = TypeConverter.getCanonicalTypeName(mMethod.getGenericReturnType());
            String description = mMcpTool.returnDescription();
            String promptMessageContent = mMcpTool.promptMessageContent();
            
            if (description == null || description.isEmpty()) {
                description = "Return value of type " + javaType;
            }
            ReturnInfo returnInfo = new ReturnInfo();
            returnInfo.description = description;
            returnInfo.promptMessageContent = promptMessageContent;
            returnInfo.javaType = javaType;
            return returnInfo;

        } catch (SecurityException e) {
            McpLog.e(TAG, "Error creating return info for tool: " + getName(), e);
            // On failure the return is reported as a String with "text" content.
            ReturnInfo returnInfo = new ReturnInfo();
            returnInfo.description = "Return value";
            returnInfo.javaType = STRING_TYPE;
            returnInfo.promptMessageContent = "text";
            return returnInfo;
        }
    }

    public ReturnInfo getReturnInfo() {
        return mToolInfo.returnInfo;
    }

    private AnnotationInfo createAnnotationInfo() {
        try {
            // Hints are copied unchanged from the annotation; only the title has a fallback.
            AnnotationInfo annotationInfo = new AnnotationInfo();
            annotationInfo.title = createTitle();
            annotationInfo.readOnlyHint = mMcpTool.readOnlyHint();
            annotationInfo.destructiveHint = mMcpTool.destructiveHint();
            annotationInfo.idempotentHint = mMcpTool.idempotentHint();
            annotationInfo.openWorldHint = mMcpTool.openWorldHint();
            return annotationInfo;
        } catch (SecurityException e) {
            McpLog.e(TAG, "Error creating annotation info for tool: " + getName(), e);
            AnnotationInfo annotationInfo = new AnnotationInfo();
            annotationInfo.title = getTitle();
            annotationInfo.readOnlyHint = true;
            annotationInfo.destructiveHint = false;
            annotationInfo.idempotentHint = true;
            annotationInfo.openWorldHint = false;
            return annotationInfo;
        }
    }

    public AnnotationInfo getAnnotationInfo() {
        return mToolInfo.annotation;
    }

    /**
     * Name and description come first, and packageName is stored exactly as passed, null included.
     */
    private ToolInfo createToolInfo(String toolName, String packageName) {
        ToolInfo info = new ToolInfo();
        info.name = createName();
        info.description = createDescription();
        info.parameters = createParameters();
        info.returnInfo = createReturnInfo();
        info.annotation = createAnnotationInfo();
        info.packageName = packageName;
        return info;
    }

    public ToolInfo getToolInfo() {
        return mToolInfo;
    }
}
