/*
 * Keeps a name-keyed registry of ToolBinding objects built by reflecting over tool instances.
 * registerTool scans an instance's declared methods for McpTool, rejects any method whose generic
 * parameter or return types fall outside a small allowed set (primitives, boxed types, Character,
 * String, and arrays or Lists of these, checked recursively), and stores one binding per accepted
 * method, with a later registration under the same name replacing the earlier one. Every read and
 * write holds mRegisterLock, and the bulk reads return copies, so ToolExecutor's lookups by name
 * see either the old binding or the new one.
 */
package com.velvevia.mcp.tools;

import androidx.annotation.RestrictTo;

import com.velvevia.mcp.protocol.annotations.McpTool;
import com.velvevia.mcp.utils.McpLog;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 实现工具注册表，扫描给定的工具实例中标注了 {@link McpTool} 的方法，
 * 将 {@link McpTool} 映射到名称，并存储一个 {@link ToolBinding}，
 * 可供后续执行调用使用。
 * 标记为 {@link RestrictTo.Scope#LIBRARY}，使注册表在 SDK 消费者可见的 API 外部保持不可见。
 *
 * <p>约束：
 * <ul>
 *   <li>工具方法签名仅允许：基本类型/包装类型、String、List、数组或 void 返回（框架会对参数类型进行限制）。</li>
 *   <li>类型映射及参数转换由执行阶段（ToolExecutor）负责；注册阶段仅产出绑定。</li>
 * </ul>
 *
 * <p>线程安全：内部 {@code mTools} 使用 {@link ConcurrentHashMap}，
 * 读取与修改操作（register/remove/clear 等）均使用同一把锁 {@code mRegisterLock} 保证原子性。
 *
 * <p>错误处理策略：参数为空时快速失败（{@link IllegalArgumentException}）；
 * 单个方法签名不受支持时跳过该方法，不阻断其他方法（记录日志继续）。
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class ToolProvider implements IToolProvider {
    private static final String TAG = "ToolProvider";

    // 工具名 -> ToolBinding (实例 + 方法 + 注解元数据)
    private final Map<String, ToolBinding> mTools = new ConcurrentHashMap<>();

    /**
     * Guards compound steps such as the containsKey check followed by put, and bulk removal, so no
     * other registration or removal interleaves with them.
     */
    private final Object mRegisterLock = new Object();

    /**
     * 扫描提供的实例所声明的方法，查找 {@link McpTool} 注解的方法并进行注册。
     * 支持方法级别参数规范。
     *
     * @param toolInstance 需要扫描的工具类实例。
     * @throws IllegalArgumentException 如果 toolInstance 为 null。
     */
    @Override
    public void registerTool(Object toolInstance) {
        // Fails fast here, unlike registerTools, addBindings and removeTools, which return quietly
        // on null input.
        if (toolInstance == null) {
            throw new IllegalArgumentException("Tool instance cannot be null");
        }

        synchronized (mRegisterLock) {
            // getDeclaredMethods covers methods declared by this runtime class of any visibility
            // but none inherited from superclasses, in no guaranteed order.
            Class<?> toolClass = toolInstance.getClass();
            // 仅检查声明的方法。如果需要，可以使用 getMethods() 来包含继承的公共方法。

            for (Method method : toolClass.getDeclaredMethods()) {
                if (method.isAnnotationPresent(McpTool.class)) {
                    McpTool mcpTool = method.getAnnotation(McpTool.class);
                    // Same fallback as ToolBinding's name, so the registry key and the binding's
                    // getName agree.
                    String toolName = mcpTool.name().isEmpty() ? method.getName() : mcpTool.name();

                    // 严格方法签名校验
                    if (!isSupportedMethodSignature(method)) {
                        McpLog.e(TAG, "跳过注册不受支持的工具方法 / Skip unsupported tool method: " + toolClass.getName() + "#" + method.getName());
                        // A rejected method is skipped alone; the other methods of the instance
                        // are still registered.
                        continue;
                    }

                    ToolBinding toolBinding = new ToolBinding(toolInstance, method, mcpTool);

                    // The last binding for a name wins; two same-named overloads in one class
                    // replace each other in whatever order reflection returns them.
                    if (mTools.containsKey(toolName)) {
                        McpLog.w(TAG, String.format("Overriding existing tool: %s", toolName));
                    }
                    mTools.put(toolName, toolBinding);

                    McpLog.i(TAG, String.format("Registered tool: %s - %s", toolName, mcpTool.description()));
                }
            }
        }
    }

    /**
     * 校验方法签名是否受支持：
     *  - 参数类型必须是有限集合：
     *      基本类型(含包装类型及 Character)、String、
     *      List&lt;受支持类型&gt;（元素递归校验）、数组（元素递归校验）
     *  - 返回值类型必须是 void 或受支持类型（同上规则）
     * @param method 目标方法
     * @return true 表示支持注册；false 表示应跳过
     */
    private boolean isSupportedMethodSignature(Method method) {
        // 校验参数
        Type[] parameterTypes = method.getGenericParameterTypes();
        // Generic types are checked, so a List<Integer> parameter has its element type checked
        // too; the first unsupported index is logged and stops the check.
        for (int i = 0; i < parameterTypes.length; i++) {
            Type pt = parameterTypes[i];
            if (!isSupportedType(pt)) {
                McpLog.e(TAG, String.format("工具方法参数类型不支持 / Unsupported parameter type at index %d: %s in method %s#%s", i, pt.toString(), method.getDeclaringClass().getName(), method.getName()));
                return false;
            }
        }

        // 校验返回类型
        Type rt = method.getGenericReturnType();
        // void and Void are accepted only here, as return types.
        if (rt == void.class || rt == Void.class) {
            return true;
        }
        if (!isSupportedType(rt)) {
            McpLog.e(TAG, String.format("工具方法返回类型不支持 / Unsupported return type: %s in method %s#%s", rt.toString(), method.getDeclaringClass().getName(), method.getName()));
            return false;
        }
        return true;
    }

    /**
     * 类型支持判定（递归）：
     *  1. Class：
     *      - 基本类型/包装类型
     *      - String
     *      - 数组：元素递归支持
     *      - 其它类型：一律拒绝
     *  2. ParameterizedType：
     *      - 仅允许 List&lt;E&gt; 且 E 递归支持
     *      - Set/Map/Queue 等一律拒绝
     *  3. GenericArrayType：元素递归支持
     *  4. 其它（WildcardType, TypeVariable 等）：拒绝
     */
    private boolean isSupportedType(Type type) {
        // A Class covers plain and array types, so String[] and int[][] pass through the component
        // recursion while Object[] is rejected; a raw List with no type argument is a Class and is
        // rejected too.
        if (type instanceof Class) {
            Class<?> c = (Class<?>) type;
            if (c.isPrimitive()
                || c == String.class
                || c == Boolean.class
                || c == Byte.class
                || c == Short.class
                || c == Integer.class
                || c == Long.class
                || c == Float.class
                || c == Double.class
                || c == Character.class
                ) {
                return true;
            }
            if (c.isArray()) {
                return isSupportedType(c.getComponentType());
            }
            return false; // 任意非允许的类/接口（包含 Map/Set/Queue/自定义类）拒绝
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Type raw = pt.getRawType();
            // The raw type may be List or a subtype such as ArrayList; List<List<Integer>> passes,
            // while List<?> fails because its wildcard argument reaches the final rejection.
            if (raw instanceof Class && List.class.isAssignableFrom((Class<?>) raw)) {
                Type[] args = pt.getActualTypeArguments();
                // 逐个校验泛型参数
                for (Type arg : args) {
                    if (!isSupportedType(arg)) return false;
                }
                return true;
            }
            // 其它参数化类型（Map/Set/自定义）拒绝
            return false;
        }
        // Covers arrays of generic types, such as List<String>[], by checking the element type.
        if (type instanceof GenericArrayType) {
            Type comp = ((GenericArrayType) type).getGenericComponentType();
            return isSupportedType(comp);
        }
        return false;
    }

    @Override
    public void addBindings(Map<String, ToolBinding> bindings) {
        // Bindings are added without the signature check and replace any existing binding of the
        // same name without a log entry.
        if (bindings == null) return;
        synchronized (mRegisterLock) {
            mTools.putAll(bindings);
        }
    }

    /**
     * 批量注册一组工具实例。
     *
     * @param toolInstances 工具实例集合。
     */
    @Override
    public void registerTools(Collection<Object> toolInstances) {
        // Null entries are skipped; each instance takes the lock separately, so a concurrent
        // reader can see part of the batch registered.
        if (toolInstances == null) return;
        for (Object o : toolInstances) {
            if (o != null) registerTool(o);
        }
    }

    /**
     * 批量移除工具注册。
     * @param toolNames 需要移除的工具名集合。
     */
    @Override
    public void removeTools(Collection<String> toolNames) {
        if (toolNames == null) return;
        synchronized (mRegisterLock) {
            // Null names are skipped and unknown names have no effect.
            for (String name : toolNames) {
                if (name != null) mTools.remove(name);
            }
        }
        McpLog.i(TAG, "移除工具 / Removed tools: " + toolNames);
    }

    /**
     * 返回当前所有绑定的快照（轻量拷贝）。
     * 修改返回值不会影响内部注册表。
     */
    @Override
    public Map<String, ToolBinding> getBindings() {
        // The copy shares the ToolBinding objects; only the map itself is new.
        synchronized (mRegisterLock) {
            // 轻量拷贝：仅复制引用，后续新增不影响此拷贝
            return new ConcurrentHashMap<>(mTools);
        }
    }

    /**
     * 获取当前已注册的全部工具名（快照）。
     */
    @Override
    public List<String> getAllToolNames() {
        synchronized (mRegisterLock) {
            return new ArrayList<>(mTools.keySet());
        }
    }

    /**
     * 清空所有已注册工具。
     */
    public void clear() {
        synchronized (mRegisterLock) {
            mTools.clear();
        }
        McpLog.i(TAG, "已清空所有工具 / Cleared all tools");
    }

    /**
     * 判断指定名称的工具是否存在。
     */
    public boolean hasTool(String name) {
        // ConcurrentHashMap rejects null keys, so a null name throws NullPointerException here and
        // in getToolBinding.
        synchronized (mRegisterLock) {
            return mTools.containsKey(name);
        }
    }

    /**
     * 获取指定工具绑定信息；若不存在返回 null。
     */
    @Override
    public ToolBinding getToolBinding(String toolName) {
        synchronized (mRegisterLock) {
            return mTools.get(toolName);
        }
    }

    /**
     * 当前工具总数。
     */
    public int getToolCount() {
        synchronized (mRegisterLock) {
            return mTools.size();
        }
    }

    /**
     * 返回所有已注册的工具实例（去重后）。
     */
    public Collection<Object> getAllRegisteredInstances() {
        synchronized (mRegisterLock) {
            // An instance that provides several tools appears once, kept in first-seen iteration
            // order of the map.
            LinkedHashSet<Object> instances = new LinkedHashSet<>();
            for (ToolBinding toolBinding : mTools.values()) {
                instances.add(toolBinding.getInstance());
            }
            return new ArrayList<>(instances);
        }
    }

}
