package com.velvevia.mcp.tools;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.velvevia.mcp.common.McpStatus;
import com.velvevia.mcp.config.McpConfig;
import com.velvevia.mcp.data.ParameterInfo;
import com.velvevia.mcp.data.ReturnInfo;
import com.velvevia.mcp.data.ToolResult;
import com.velvevia.mcp.tools.model.ToolResultBuilder;
import com.velvevia.mcp.utils.JsonSerializer;
import com.velvevia.mcp.utils.McpLog;
import com.velvevia.mcp.utils.TypeConverter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 通过反射调用注册的工具方法的执行引擎。
 *
 * <p>核心职责：根据 {@link ToolBinding} 保存的 {@link ParameterInfo} 列表以及 {@link android.os.Bundle} 入参，
 * 将参数值转换为目标方法期望的 Java 类型（支持基本类型、包装类型、String 等），并在必要时为缺失或空值应用默认值或零值。
 *
 * <p>线程安全与配置：该类内部只读依赖 {@link IToolProvider} 提供的绑定信息，执行时不修改共享可变状态；
 * 通过 {@link #setMcpConfig(McpConfig)} 注入的配置采用 volatile 以保证可见性。
 *
 * <p>假定：{@link ToolProvider} 已在注册阶段验证方法签名（仅接受支持的参数类型，返回 void 或受支持类型）。
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ToolExecutor implements IToolExecutor {
    private static final String TAG = "ToolExecutor";

    private final IToolProvider mToolProvider;
    /**
     * volatile so that a config set on one thread is seen by the threads executing tools.
     */
    private volatile McpConfig mMcpConfig;

    /**
     * 构造函数。
     *
     * @param toolProvider 工具提供者，作为 {@link ToolBinding} 的来源。
     */
    public ToolExecutor(IToolProvider toolProvider) {
        if (toolProvider == null) {
            throw new IllegalArgumentException("ToolProvider cannot be null");
        }

        mToolProvider = toolProvider;
    }

    public void setMcpConfig(@Nullable McpConfig config) {
        this.mMcpConfig = config;
    }

    /**
     * 根据工具名称和提供的参数执行工具。
     *
     * <p>处理流程：查找绑定 -> 转换参数 -> 反射调用 -> 序列化返回值为 JSON -> 构建结果。
     *
     * <p>错误处理：INVALID_ARGUMENT（工具名为 null，或参数值无法转换为其类型）；TOOL_NOT_FOUND（工具不存在）；TOOL_EXECUTION_ERROR（调用过程抛出异常）。
     * 其他未显式捕获的 RuntimeException 不在此方法内统一捕获，由调用方决定。
     *
     * @param toolName 要执行的工具名称。
     * @param arguments 传递给工具的参数（Android Bundle）。
     * @return ToolResult 对象，包含内容类型、序列化数据以及耗时信息或失败信息。
     */
    @Override
    public ToolResult executeTool(String toolName, Bundle arguments) {
        // This check runs before timing starts, so this failure carries no timing.
        if (toolName == null) {
            return ToolResultBuilder.failure(McpStatus.INVALID_ARGUMENT.getCode(), "Tool name cannot be null").build();
        }

        // Timing covers lookup, argument conversion, invocation and serialization.
        long startTime = System.currentTimeMillis();
        try {
            ToolBinding toolBinding = mToolProvider.getToolBinding(toolName);
            if (toolBinding == null) {
                return ToolResultBuilder.failure(McpStatus.TOOL_NOT_FOUND.getCode(), "Tool not found: " + toolName)
                        .timing(startTime, System.currentTimeMillis())
                        .build();
            }

            Object instance = toolBinding.getInstance();
            Method method = toolBinding.getMethod();
            // 提取返回类型与描述信息供最终结果封装
            ReturnInfo returnInfo = toolBinding.getReturnInfo();
            List<ParameterInfo> parameterInfos = toolBinding.getParameters();
            // 根据参数元数据将 Bundle 转换为方法所需的 Object[]
            Object[] methodArgs = convertArguments(parameterInfos, arguments);

            // 同步调用工具方法，并将返回值统一序列化为 JSON
            Object result = method.invoke(instance, methodArgs);
            String jsonResult = JsonSerializer.toJson(result);
            McpLog.i(TAG,"Tool executed successfully, toolName: " + toolName + ", result(json): " + jsonResult);
            return ToolResultBuilder.success()
                    .javaType(returnInfo.javaType) // Store original Java return type
                    .contentType(returnInfo.promptMessageContent)  // Store MCP protocol type
                    .content(jsonResult)
                    .timing(startTime, System.currentTimeMillis())
                    .build();
        } catch (NumberFormatException e) {
            return ToolResultBuilder.failure(McpStatus.INVALID_ARGUMENT.getCode(), e.getMessage()).build();
        } catch (IllegalAccessException | InvocationTargetException | SecurityException e) {
            McpLog.e(TAG, "Error executing tool: " + toolName, e);
            // Execution failures carry no timing, unlike TOOL_NOT_FOUND. A tool's own exception
            // arrives wrapped, so its message is the cause's.
            Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            return ToolResultBuilder.failure(McpStatus.TOOL_EXECUTION_ERROR.getCode(), cause.getMessage())
                    .build();
        }
    }

    /**
     * 按参数声明顺序将 Bundle 中的值转换为 Object[]，缺失键使用默认值或零值。
     */
    private Object[] convertArguments(List<ParameterInfo> parameterInfos, Bundle arguments) {
        // One slot per ParameterInfo. invoke requires this count to equal the method's parameter
        // count.
        Object[] methodArgs = new Object[parameterInfos.size()];
        for (int index = 0; index < parameterInfos.size(); index++) {
            ParameterInfo parameterInfo = parameterInfos.get(index);
            Class<?> paramType = null;
            try {
                // 使用 TypeConverter 将类型名映射为 Class
                paramType = TypeConverter.getClassFromTypeName(parameterInfo.javaType);
            } catch (ClassNotFoundException e) {
                // 类型未知时，回退为 Object.class
                McpLog.w(TAG, "Unknown parameter type: " + parameterInfo.javaType + " for parameter: " + parameterInfo.name + ", using Object.class as fallback.");
                // With Object.class, any non-null Bundle value is passed through unchanged.
                paramType = Object.class;
            }
            // 数据类型按需转换，如果遇到缺失键则使用默认值
            methodArgs[index] = convertValue(arguments, parameterInfo.name, paramType, parameterInfo.defaultValue);
        }
        return methodArgs;
    }

    /**
     * 参数读取优先级：Bundle 显式值 -> 提供的默认值字符串 -> 类型默认值（零值、空字符串或 null）。
     */
    private Object convertValue(Bundle arguments, String paramName, Class<?> paramType, String defaultValue) {
        // 1) Bundle 中显式提供
        if (arguments != null && arguments.containsKey(paramName)) {
            Object value = arguments.get(paramName);
            return convertToType(value, paramType);
        }
        // 2) 默认值字符串按目标类型转换
        if (defaultValue != null && !defaultValue.isEmpty()) {
            return convertStringToType(defaultValue, paramType);
        }
        // 3) 类型默认值
        return getDefaultValue(paramType);
    }

    private Object convertToType(Object value, Class<?> targetType) {
        if (value == null) {
            // A key that is present with a null value gets the type's zero value, not the declared
            // defaultValue.
            return getDefaultValue(targetType);
        }

        // For a primitive target this never matches a boxed value, because int.class is not
        // assignable from Integer. Such values take the string path: Integer 5 becomes "5", then
        // 5.
        if (targetType.isAssignableFrom(value.getClass())) {
            // 类型兼容，直接使用
            return value;
        }

        // Mismatched values are converted through their text. For example, a Double 3.0 for an int
        // parameter becomes "3.0", which fails to parse and is reported as an invalid argument.
        return convertStringToType(value.toString(), targetType);
    }

    private Object convertStringToType(String value, Class<?> targetType) {
        if (value == null) {
            return getDefaultValue(targetType);
        }

        if (targetType == String.class) {
            return value;
        }

        // A parse failure is thrown for executeTool to report as INVALID_ARGUMENT. This includes
        // overflow, such as "300" for a byte, and surrounding whitespace, such as " 7" for an int.
        try {
            if (targetType == int.class || targetType == Integer.class) {
                return Integer.parseInt(value);
            }
            if (targetType == byte.class || targetType == Byte.class) {
                return Byte.parseByte(value);
            }
            if (targetType == short.class || targetType == Short.class) {
                return Short.parseShort(value);
            }
            if (targetType == long.class || targetType == Long.class) {
                return Long.parseLong(value);
            }
            if (targetType == double.class || targetType == Double.class) {
                return Double.parseDouble(value);
            }
            if (targetType == float.class || targetType == Float.class) {
                return Float.parseFloat(value);
            }
            if (targetType == boolean.class || targetType == Boolean.class) {
                // Never throws. Only "true", in any case, gives true, so "yes" or "1" gives false.
                return Boolean.parseBoolean(value);
            }
            // Types not listed, such as char, arrays and List, receive the string itself.
            return value;
        } catch (NumberFormatException e) {
            throw new NumberFormatException("Invalid " + targetType.getSimpleName() + " value: " + value);
        }
    }

    /**
     * String 返回空字符串，基本类型及其包装类型返回零值（boolean 为 false），其他类型返回 null。
     */
    private Object getDefaultValue(Class<?> type) {
        // A missing String parameter receives "", never null.
        if (type == String.class) {
            return "";
        }
        if (type == int.class || type == Integer.class) {
            return 0;
        }
        if (type == byte.class || type == Byte.class) {
            return (byte) 0;
        }
        if (type == short.class || type == Short.class) {
            return (short) 0;
        }
        if (type == long.class || type == Long.class) {
            return 0L;
        }
        if (type == double.class || type == Double.class) {
            return 0.0;
        }
        if (type == float.class || type == Float.class) {
            return 0.0f;
        }
        if (type == boolean.class || type == Boolean.class) {
            return false;
        }
        // Character, arrays, List and Object fall back to null.
        return null;
    }
}
