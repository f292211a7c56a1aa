package com.velvevia.mcp.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Strictness;
import com.velvevia.mcp.config.McpConfig;

/**
 * JSON序列化工具类
 *
 * <p>封装Gson库，提供统一的JSON序列化和反序列化功能。
 * 支持序列化参数配置：long 按字符串序列化 与 serializeSpecialFloatingPointValues。
 *
 * <p><b>线程安全性：</b>
 * <ul>
 *   <li>Gson实例是线程安全的（GSON对象声明为volatile，支持多线程读取）</li>
 *   <li>初始化方法（init）应在应用启动时调用一次，非并发修改</li>
 * </ul>
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class JsonSerializer {

    /**
     * 私有构造函数（工具类不允许实例化）
     *
     * <p>工具类设计：不允许创建实例。
     */
    private JsonSerializer() {
        // 私有构造函数，防止实例化
    }
    /**
     * Gson实例，线程安全，volatile保证多线程可见性
     * <p>默认使用 {@link Gson} 默认实例，在 init() 方法中根据配置重建
     * <p>支持通过 McpConfig 配置 long 按字符串序列化 与 serializeSpecialFloatingPointValues
     */
    private static volatile Gson GSON = new Gson();

    /**
     * 保存当前有效配置（用于按需重建 Gson）
     * <p>volatile保证多线程可见性
     */
    private static volatile McpConfig CONFIG;

    /**
     * 初始化Gson实例
     * <p>根据配置创建Gson实例，支持序列化参数配置。
     *
     * @param config MCP配置，如果为null则使用默认配置
     */
    public static void init(@Nullable final McpConfig config) {
        // CONFIG is written before the rebuild because rebuildGson reads only CONFIG, not the
        // argument. A null config resets to a default Gson. Call this before concurrent use, since
        // the rebuild is not synchronized.
        CONFIG = config;
        rebuildGson();
    }

    /**
     * 根据 CONFIG 重建 Gson
     * <p>若构建过程中发生异常，则降级回默认 {@link Gson} 实例，避免路径不可用。
     */
    private static void rebuildGson() {
        // Any Throwable while building falls back to a plain Gson, so GSON is never left null. In
        // that case the configured options are silently absent.
        try {
            final McpConfig cfg = CONFIG;
            if (cfg == null) {
                GSON = new Gson();
                return;
            }
            final GsonBuilder b = new GsonBuilder();
            if (cfg.isGsonSerializeLongsAsStrings()) {
                // 使用自定义 JsonSerializer 将 long/Long 值序列化为字符串形式
                b.registerTypeAdapter(Long.class,
                        (com.google.gson.JsonSerializer<Long>) (src, typeOfSrc, context) ->
                                new JsonPrimitive(String.valueOf(src)));
                // Gson treats the primitive long and the boxed Long as separate types, so both
                // need the adapter. With it, a value of 12 is written as "12" rather than 12.
                b.registerTypeAdapter(long.class,
                        (com.google.gson.JsonSerializer<Long>) (src, typeOfSrc, context) ->
                                new JsonPrimitive(String.valueOf(src)));
            }
            if (cfg.isGsonAllowSpecialFloatingPointValues()) {
                // 允许序列化 Infinity 和 NaN
                b.serializeSpecialFloatingPointValues();
            }
            GSON = b.create();
        } catch (Throwable t) {
            // 降级为默认 Gson，避免异常路径导致不可用
            McpLog.w("JsonSerializer", "Failed to rebuild Gson, fallback to default", t);
            GSON = new Gson();
        }
    }

    /**
     * 将对象序列化为JSON字符串
     *
     * <p>特殊处理：
     * <ul>
     *   <li>null对象：返回 "null"（标准 JSON null 表示）</li>
     *   <li>已是有效JSON的字符串：原样返回</li>
     *   <li>其他对象（含空白字符串）：由 Gson 序列化（字符串会被转义成带引号的 JSON 字符串）</li>
     * </ul>
     *
     * @param object 待序列化的对象
     * @return JSON字符串，参数为null时返回 "null"
     */
    @NonNull
    public static String toJson(@Nullable final Object object) {
        // Passing a String that already parses as JSON returns it as is, so a payload like {"a":1}
        // is not double-quoted. A whitespace-only string is never treated as JSON, so "   "
        // becomes "\"   \"".
        if (object == null) {
            return "null";
        }

        // 根据参数类型进行不同的处理
        if (object instanceof String) {
            String str = (String) object;
            // 如果字符串已经是有效的JSON格式，保持原样
            if (isValidJson(str)) {
                return str;
            }
        }
        // 处理原始对象
        return GSON.toJson(object);
    }

    /**
     * 判断字符串是否为有效JSON
     *
     * @param jsonString 待检查的字符串
     * @return true如果是有效JSON，否则false
     */
    private static boolean isValidJson(@NonNull String jsonString) {
        if (jsonString.trim().isEmpty()) {
            return false;
        }

        // Validity is judged by a strict copy of the current GSON instance: a lenient parse would
        // take a bare word such as hello for a JSON string and return it unquoted.
        try {
            // 尝试解析为JSON
            GSON.newBuilder().setStrictness(Strictness.STRICT).create().fromJson(jsonString, Object.class);
            return true;
        } catch (JsonSyntaxException e) {
            // 解析失败，说明不是有效JSON
            return false;
        }
    }

    /**
     * 将JSON字符串反序列化为对象
     *
     * @param <T> 目标类型
     * @param json JSON字符串，参数为null或空时返回null
     * @param classOfT 目标类的Class对象
     * @return 反序列化后的对象，参数为null时返回null，反序列化失败时返回null
     */
    @Nullable
    public static <T> T fromJson(@Nullable final String json, @NonNull final Class<T> classOfT) {
        // Both null and "" return null without calling Gson. Only JsonSyntaxException is caught;
        // any other exception from Gson reaches the caller.
        if (json == null || json.isEmpty()) {
            return null;
        }

        try {
            return GSON.fromJson(json, classOfT);
        } catch (JsonSyntaxException e) {
            // 记录错误并返回null
            McpLog.e("JsonSerializer", "Failed to deserialize json string", e);
            return null;
        }
    }

    /**
     * 获取当前缓存的大小（无缓存，返回 0）
     *
     * @return 缓存大小（总是返回 0）
     */
    public static int getCacheSize() {
        return 0;
    }

    /**
     * 清空缓存（无缓存，空操作）
     */
    public static void clearCache() {
    }
}
