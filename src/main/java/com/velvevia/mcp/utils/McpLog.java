package com.velvevia.mcp.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * 日志管理类
 *
 * <p>提供分级日志输出功能，支持 SDK 专用 Tag 前缀和 Debug 开关控制。
 * D 和 V 级别日志受 debug 开关控制，SDK 内所有日志请使用本类，勿直接调用 Log 类。
 *
 * <p><b>日志级别：</b>
 * <ul>
 *   <li>E: 关键异常</li>
 *   <li>I: 生命周期初始化、注册、调用等关键信息</li>
 *   <li>W: 代码异常警告/重要事件</li>
 *   <li>D: 调试信息</li>
 *   <li>V: 详细日志</li>
 * </ul>
 */
public final class McpLog {

    /**
     * SDK Tag 前缀，所有日志 Tag 在此前缀基础上自动拼接
     */
    private static final String TAG = "MCP-SDK";

    /**
     * Debug 模式开关
     */
    private static boolean sDebugMode = false;

    /**
     * 是否在日志内容中拼接方法名（当前未启用）
     *
     * <p>注意：此为编译期常量，不提供对外开关API。
     */
    private static final boolean SHOW_METHOD_NAME = false;

    /**
     * 方法名在堆栈中的索引（当前未使用）
     */
    private static final int METHOD_NAME_INDEX = 4;

    /**
     * 私有构造函数，防止实例化
     */
    private McpLog() {
        // Throwing, rather than just keeping the constructor private, also blocks creation through
        // reflection.
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * 获取 Debug 模式状态
     *
     * @return true 表示 Debug 模式已开启，false 表示已关闭
     */
    public static boolean isDebug() {
        return sDebugMode;
    }

    /**
     * 设置 Debug 模式开关
     *
     * <p>开启后，D 和 V 级别的日志才会输出。E、W、I 级别日志不受此开关影响。
     *
     * @param debug 是否开启 Debug 模式
     */
    public static void setDebug(final boolean debug) {
        sDebugMode = debug;
    }

    /**
     * 获取拼接在日志消息前的方法名前缀
     *
     * @return 方法名前缀，当前始终为空字符串
     */
    private static String getMethodName() {
        // This always returns "", so every message is written exactly as the caller passed it.
        return "";
    }

    /**
     * 打印错误日志（带异常）
     *
     * <p>用于输出错误信息和异常堆栈，级别为 E。
     * 此日志级别不受 debug 开关影响，始终输出。
     *
     * @param tag 日志标签
     * @param msg 日志消息
     * @param tr 异常对象
     */
    public static void e(final String tag, final String msg, final Throwable tr) {
        Log.e(replaceTag(tag), getMethodName() + msg, tr);
    }

    /**
     * 打印错误日志（纯消息）
     *
     * <p>用于输出错误信息，级别为 E。
     * 此日志级别不受 debug 开关影响，始终输出。
     *
     * @param tag 日志标签
     * @param msg 日志消息
     */
    public static void e(final String tag, final String msg) {
        Log.e(replaceTag(tag), getMethodName() + msg);
    }

    /**
     * 打印警告日志（带异常）
     *
     * <p>用于输出警告信息和异常堆栈，级别为 W。
     * 此日志级别不受 debug 开关影响，始终输出。
     *
     * @param tag 日志标签
     * @param msg 日志消息
     * @param tr 异常对象
     */
    public static void w(final String tag, final String msg, final Throwable tr) {
        Log.w(replaceTag(tag), getMethodName() + msg, tr);
    }

    /**
     * 打印警告日志（纯消息）
     *
     * <p>用于输出警告信息，级别为 W。
     * 此日志级别不受 debug 开关影响，始终输出。
     *
     * @param tag 日志标签
     * @param msg 日志消息
     */
    public static void w(final String tag, final String msg) {
        Log.w(replaceTag(tag), getMethodName() + msg);
    }

    /**
     * 打印信息日志（带异常）
     *
     * <p>用于输出信息日志和异常堆栈，级别为 I。
     * 此日志级别不受 debug 开关影响，始终输出。
     *
     * @param tag 日志标签
     * @param msg 日志消息
     * @param tr 异常对象
     */
    public static void i(final String tag, final String msg, final Throwable tr) {
        Log.i(replaceTag(tag), getMethodName() + msg, tr);
    }

    /**
     * 打印信息日志（纯消息）
     *
     * <p>用于输出信息日志，级别为 I。
     * 此日志级别不受 debug 开关影响，始终输出。
     *
     * @param tag 日志标签
     * @param msg 日志消息
     */
    public static void i(final String tag, final String msg) {
        Log.i(replaceTag(tag), getMethodName() + msg);
    }

    /**
     * 打印调试日志（带异常）
     *
     * <p>用于输出调试信息和异常堆栈，级别为 D。
     * 此日志级别受 debug 开关控制，只有在 debug 模式开启时才输出。
     *
     * @param tag 日志标签
     * @param msg 日志消息
     * @param tr 异常对象
     */
    public static void d(final String tag, final String msg, final Throwable tr) {
        logWithDebugCheck(Log.DEBUG, tag, msg, tr);
    }

    /**
     * 打印调试日志（纯消息）
     *
     * <p>用于输出调试信息，级别为 D。
     * 此日志级别受 debug 开关控制，只有在 debug 模式开启时才输出。
     *
     * @param tag 日志标签
     * @param msg 日志消息
     */
    public static void d(final String tag, final String msg) {
        logWithDebugCheck(Log.DEBUG, tag, msg, null);
    }

    /**
     * 打印详细日志（带异常）
     *
     * <p>用于输出详细信息和异常堆栈，级别为 V。
     * 此日志级别受 debug 开关控制，只有在 debug 模式开启时才输出。
     *
     * @param tag 日志标签
     * @param msg 日志消息
     * @param tr 异常对象
     */
    public static void v(final String tag, final String msg, final Throwable tr) {
        logWithDebugCheck(Log.VERBOSE, tag, msg, tr);
    }

    /**
     * 打印详细日志（纯消息）
     *
     * <p>用于输出详细信息，级别为 V。
     * 此日志级别受 debug 开关控制，只有在 debug 模式开启时才输出。
     *
     * @param tag 日志标签
     * @param msg 日志消息
     */
    public static void v(final String tag, final String msg) {
        logWithDebugCheck(Log.VERBOSE, tag, msg, null);
    }

    /**
     * 带 debug 检查的日志输出
     *
     * <p>统一处理 D 和 V 级别的日志输出逻辑，仅在 debug 模式开启时才输出。
     *
     * @param level 日志级别（Log.DEBUG 或 Log.VERBOSE）
     * @param tag 日志标签
     * @param msg 日志消息
     * @param tr 异常对象（可为 null）
     */
    private static void logWithDebugCheck(final int level, final String tag,
                                           final String msg, final Throwable tr) {
        // The check runs first, so when debug is off no tag or message string is built.
        if (!isDebug()) {
            return;
        }
        final String finalTag = replaceTag(tag);
        final String finalMsg = getMethodName() + msg;

        if (tr != null) {
            // Log.println has no Throwable overload, so the stack trace is added as text after a
            // newline to keep it in the same entry.
            Log.println(level, finalTag, finalMsg + '\n' + Log.getStackTraceString(tr));
        } else {
            Log.println(level, finalTag, finalMsg);
        }
    }

    /**
     * 格式化 Tag，在 SDK TAG 前缀基础上拼接业务 TAG
     *
     * <p>格式：{SDK_TAG}-{业务TAG}
     *
     * @param src 业务 TAG
     * @return 格式化后的完整 TAG
     */
    private static String replaceTag(final String src) {
        // TAG is a non-empty constant, so the prefix is always applied. For example,
        // "ToolInfoLogger" becomes "MCP-SDK-ToolInfoLogger".
        return TextUtils.isEmpty(TAG) ? src : TAG + "-" + src;
    }
}
