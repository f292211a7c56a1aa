/*
 * Converts reflection Type objects into Java-style type text and parses such text back into Class
 * objects, caching each direction in its own ConcurrentHashMap. Type-to-text dispatches on the
 * kind of Type and recurses through getCanonicalTypeName, so nested arguments, bounds and
 * components are cached one by one. Text-to-class peels array brackets recursively, maps wildcards
 * to Object and drops generic arguments. It then resolves the remaining name through the primitive
 * table, the short-name table, Class.forName, and finally the java.lang and java.util packages.
 * The parse direction returns only the erased raw class, so generic information does not survive a
 * round trip.
 */
package com.velvevia.mcp.utils;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 增强类型转换工具类
 * <p>支持完整的Java类型系统，包括：
 * <ul>
 *   <li>基本类型和包装类型</li>
 *   <li>数组类型</li>
 *   <li>泛型类型</li>
 *   <li>嵌套泛型</li>
 *   <li>通配符类型</li>
 *   <li>类型变量</li>
 * </ul>
 * <p>提供Type与字符串之间的相互转换，
 * 支持复杂的类型表达式解析和生成。
 * 
 * <p><b>线程安全性：</b>
 * <ul>
 *   <li>使用ConcurrentHashMap缓存类型转换结果，线程安全</li>
 *   <li>静态Pattern对象线程安全</li>
 *   <li>类型转换方法本身是线程安全的</li>
 * </ul>
 */
public class TypeConverter {
    
    /**
     * Type到字符串的转换缓存，提高性能
     */
    private static final Map<Type, String> TYPE_TO_STRING_CACHE = new ConcurrentHashMap<>();
    
    /**
     * 字符串到Class的转换缓存
     */
    private static final Map<String, Class<?>> STRING_TO_CLASS_CACHE = new ConcurrentHashMap<>();
    
    /**
     * 用于解析泛型类型字符串的正则表达式模式
     */
    private static final Pattern GENERIC_PATTERN = 
        Pattern.compile("([^<>]+)(<(.+)>)?");
    
    /**
     * 用于解析数组类型字符串的正则表达式模式
     */
    private static final Pattern ARRAY_PATTERN = 
        Pattern.compile("(.+)(\\[\\])+");
    
    /**
     * 基本类型映射表
     */
    private static final Map<String, Class<?>> PRIMITIVE_TYPE_MAP = 
        new HashMap<String, Class<?>>() {{
            // Keyed by the Java keywords, including void, because Class.forName cannot load
            // primitive types by these names; loadClass checks this table first.
            put("boolean", boolean.class);
            put("byte", byte.class);
            put("char", char.class);
            put("double", double.class);
            put("float", float.class);
            put("int", int.class);
            put("long", long.class);
            put("short", short.class);
            put("void", void.class);
        }};
    
    /**
     * 包装类型映射表
     */
    private static final Map<String, Class<?>> WRAPPER_TYPE_MAP = 
        new HashMap<String, Class<?>>() {{
            // Short names for the boxed types plus String and Object, so "Integer" resolves
            // without a package and without calling Class.forName.
            put("Boolean", Boolean.class);
            put("Byte", Byte.class);
            put("Character", Character.class);
            put("Double", Double.class);
            put("Float", Float.class);
            put("Integer", Integer.class);
            put("Long", Long.class);
            put("Short", Short.class);
            put("Void", Void.class);
            put("String", String.class);
            put("Object", Object.class);
        }};
    
    /**
     * 将Type转换为标准化的Java类型表达式字符串
     * <p>支持以下特性：
     * <ul>
     *   <li>基本类型和包装类型</li>
     *   <li>数组类型（如int[]、String[][]）</li>
     *   <li>泛型类型（如List<String>）</li>
     *   <li>嵌套泛型（如Map<String, List<Integer>>）</li>
     *   <li>通配符类型（如List<? extends Number>）</li>
     *   <li>类型变量（如T extends Comparable<T>）</li>
     * </ul>
     *
     * @param type 要转换的Type对象，可以为null
     * @return 标准化的Java类型表达式字符串，如果参数为null则返回Object类型
     */
    public static String getCanonicalTypeName(Type type) {
        // A null Type yields the Object name and is never cached, since ConcurrentHashMap rejects
        // null keys.
        if (type == null) {
            return "java.lang.Object";
        }
        
        // 检查缓存
        String cached = TYPE_TO_STRING_CACHE.get(type);
        // The lookup and the later put are separate steps, so two threads may both convert the
        // same Type. Both produce the same text, and the second put just replaces the first.
        if (cached != null) {
            return cached;
        }
        
        // 转换类型
        String result = convertTypeToString(type);
        
        // 缓存结果
        TYPE_TO_STRING_CACHE.put(type, result);
        
        return result;
    }
    
    /**
     * 将Type转换为字符串的核心方法
     *
     * @param type 要转换的Type对象
     * @return 标准化的类型表达式字符串
     */
    private static String convertTypeToString(Type type) {
        // The five reflection Type kinds are checked in this order, and any other Type
        // implementation falls back to its own toString text.
        if (type instanceof Class) {
            // 处理基本类型、类类型和数组类型
            return handleClassType((Class<?>) type);
        } else if (type instanceof ParameterizedType) {
            // 处理参数化类型（泛型类型）
            return handleParameterizedType((ParameterizedType) type);
        } else if (type instanceof GenericArrayType) {
            // 处理泛型数组类型
            return handleGenericArrayType((GenericArrayType) type);
        } else if (type instanceof WildcardType) {
            // 处理通配符类型
            return handleWildcardType((WildcardType) type);
        } else if (type instanceof TypeVariable) {
            // 处理类型变量
            return handleTypeVariable((TypeVariable<?>) type);
        }
        
        // 默认处理：使用toString()方法
        return type.toString();
    }
    
    /**
     * 处理类类型（包括基本类型、普通类和数组类型）
     *
     * @param cls 类对象
     * @return 类型表达式字符串
     */
    private static String handleClassType(Class<?> cls) {
        if (cls.isArray()) {
            // 处理数组类型
            StringBuilder sb = new StringBuilder();
            // Example: int[][].class has component int[], and the loop walks down to int before
            // the name is built.
            Class<?> componentType = cls.getComponentType();
            // 取最内层元素类型，维度由下方统一追加
            while (componentType.isArray()) {
                componentType = componentType.getComponentType();
            }
            sb.append(getCanonicalTypeName(componentType));
            // 计算数组维度
            int dimensions = 0;
            // The JVM name holds one '[' per dimension. For int[][] that is "[[I", which counts 2,
            // so the result is "int[][]".
            String name = cls.getName();
            for (char c : name.toCharArray()) {
                if (c == '[') {
                    dimensions++;
                }
            }
            // 添加对应数量的[]
            for (int i = 0; i < dimensions; i++) {
                sb.append("[]");
            }
            return sb.toString();
        } else {
            // 处理普通类型和基本类型
            String canonicalName = cls.getCanonicalName();
            // getCanonicalName returns null for local and anonymous classes, so those fall back to
            // the binary name from getName.
            return canonicalName != null ? canonicalName : cls.getName();
        }
    }
    
    /**
     * 处理参数化类型（泛型类型）
     *
     * @param pt 参数化类型
     * @return 类型表达式字符串
     */
    private static String handleParameterizedType(ParameterizedType pt) {
        StringBuilder sb = new StringBuilder();
        
        // 获取原始类型（如List、Map等）
        sb.append(getCanonicalTypeName(pt.getRawType()));
        
        // 获取实际类型参数
        Type[] args = pt.getActualTypeArguments();
        // With no type arguments only the raw name is written, with no empty angle brackets.
        if (args.length > 0) {
            sb.append("<");
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                // 递归处理每个类型参数
                sb.append(getCanonicalTypeName(args[i]));
            }
            sb.append(">");
        }
        
        return sb.toString();
    }
    
    /**
     * 处理泛型数组类型
     *
     * @param gat 泛型数组类型
     * @return 类型表达式字符串
     */
    private static String handleGenericArrayType(GenericArrayType gat) {
        // 处理组件类型
        String componentType = getCanonicalTypeName(gat.getGenericComponentType());
        // A List<String>[][] nests two GenericArrayTypes, and each level adds its own "[]", giving
        // "java.util.List<java.lang.String>[][]".
        return componentType + "[]";
    }
    
    /**
     * 处理通配符类型
     *
     * @param wt 通配符类型
     * @return 类型表达式字符串
     */
    private static String handleWildcardType(WildcardType wt) {
        Type[] upperBounds = wt.getUpperBounds();
        Type[] lowerBounds = wt.getLowerBounds();
        
        // A lower bound takes priority, as in "? super java.lang.Integer". An upper bound of
        // Object, the implicit bound of a plain wildcard, is written as "?". Only the first bound
        // of either kind is used.
        if (lowerBounds.length > 0) {
            return "? super " + getCanonicalTypeName(lowerBounds[0]);
        } else if (upperBounds.length > 0 && !Object.class.equals(upperBounds[0])) {
            return "? extends " + getCanonicalTypeName(upperBounds[0]);
        } else {
            return "?";
        }
    }
    
    /**
     * 处理类型变量
     *
     * @param tv 类型变量
     * @return 类型表达式字符串
     */
    private static String handleTypeVariable(TypeVariable<?> tv) {
        Type[] bounds = tv.getBounds();
        // An unbounded type variable, whose only bound is Object, is written as its bare name,
        // such as "T".
        if (bounds.length == 1 && Object.class.equals(bounds[0])) {
            return tv.getName();
        }
        // A bound that names this variable again, as in T extends Comparable<T>, finds the bare
        // name in the cache instead of recursing; getCanonicalTypeName then stores the full string.
        TYPE_TO_STRING_CACHE.putIfAbsent(tv, tv.getName());
        // Only the first bound is written, so T extends Number & Comparable<T> shows as "T extends
        // java.lang.Number". For T extends Comparable<T>, the inner T resolves to "T" from the
        // cache, and the result is "T extends java.lang.Comparable<T>".
        return tv.getName() + " extends " + getCanonicalTypeName(bounds[0]);
    }
    
    /**
     * 根据类型表达式字符串解析出对应的Class对象
     * <p>支持以下类型表达式格式：
     * <ul>
     *   <li>基本类型：int、boolean等</li>
     *   <li>包装类型：Integer、Boolean等</li>
     *   <li>普通类型：java.lang.String、com.example.Person等</li>
     *   <li>数组类型：int[]、String[][]等</li>
     *   <li>泛型类型：List<String>、Map<String, Integer>等的原始类型</li>
     * </ul>
     * <p>注意：泛型参数会被忽略，仅返回原始类型
     *
     * @param typeString 类型表达式字符串
     * @return 对应的Class对象
     * @throws ClassNotFoundException 当无法找到对应的类时抛出
     */
    public static Class<?> getClassFromTypeName(String typeString) throws ClassNotFoundException {
        // Null or blank input maps to Object, matching the null case of getCanonicalTypeName, and
        // nothing is cached for it.
        if (typeString == null || typeString.trim().isEmpty()) {
            return Object.class;
        }
        
        // 清理类型表达式字符串
        typeString = typeString.trim();
        
        // 检查缓存
        Class<?> cached = STRING_TO_CLASS_CACHE.get(typeString);
        // The key is the trimmed text, so " int " and "int" share an entry. A lookup that throws
        // ClassNotFoundException leaves nothing cached and is tried again on the next call.
        if (cached != null) {
            return cached;
        }
        
        // 解析类型
        Class<?> result = parseTypeString(typeString);
        
        // 缓存结果
        STRING_TO_CLASS_CACHE.put(typeString, result);
        
        return result;
    }
    
    /**
     * 解析类型表达式字符串并返回对应的Class对象
     *
     * @param typeString 类型表达式字符串
     * @return 对应的Class对象
     * @throws ClassNotFoundException 当无法找到对应的类时抛出
     */
    private static Class<?> parseTypeString(String typeString) throws ClassNotFoundException {
        // 首先检查是否为数组类型
        Matcher arrayMatcher = ARRAY_PATTERN.matcher(typeString);
        // Greedy group 1 keeps all but the last "[]", so group 2 is a single pair and dimensions
        // is 1. Each further pair is peeled off by the recursive call. Example: "String[][]" first
        // parses "String[]" to String[].class, then wraps it once more into String[][].class. The
        // empty array created is used only for its class.
        if (arrayMatcher.matches()) {
            String baseType = arrayMatcher.group(1);
            String brackets = arrayMatcher.group(2);
            // 计算数组维度
            int dimensions = brackets.length() / 2;
            // 递归解析基础类型
            Class<?> componentType = parseTypeString(baseType);
            // 创建对应维度的数组实例然后获取其Class
            return Array.newInstance(componentType, new int[dimensions]).getClass();
        }
        
        // 检查是否为通配符类型表达式（如"? extends Number"、"? super Object"或简单的"?"）
        // This runs before the generic pattern, which would also match a wildcard.
        if (typeString.startsWith("?")) {
            // 对于通配符类型，返回通用的Object类型
            return Object.class;
        }
        
        // 检查是否为泛型类型
        Matcher genericMatcher = GENERIC_PATTERN.matcher(typeString);
        // Group 1 is everything before the first '<', so "Map<String, List<Integer>>" loads just
        // "Map" and drops the arguments. A plain name with no brackets also matches here.
        if (genericMatcher.matches()) {
            String rawTypeName = genericMatcher.group(1).trim();
            // 返回原始类型的Class
            return loadClass(rawTypeName);
        }
        
        // 处理普通类型
        return loadClass(typeString);
    }
    
    /**
     * 加载类
     *
     * @param className 类名
     * @return 对应的Class对象
     * @throws ClassNotFoundException 当无法找到对应的类时抛出
     */
    private static Class<?> loadClass(String className) throws ClassNotFoundException {
        // 首先检查是否为基本类型
        if (PRIMITIVE_TYPE_MAP.containsKey(className)) {
            return PRIMITIVE_TYPE_MAP.get(className);
        }
        
        // 检查是否为包装类型
        if (WRAPPER_TYPE_MAP.containsKey(className)) {
            return WRAPPER_TYPE_MAP.get(className);
        }
        
        // 尝试直接加载类
        try {
            // The one-argument Class.forName loads through the caller's class loader and
            // initializes the class, so static initializers of a named class run here.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // 如果直接加载失败，尝试在常见包路径下加载
            if (!className.contains(".")) {
                // 尝试在java.lang包下查找
                try {
                    // The fallbacks apply only to names without a dot. "List" fails as is and as
                    // java.lang.List, then loads as java.util.List.
                    return Class.forName("java.lang." + className);
                } catch (ClassNotFoundException ignored) {
                    // 尝试在java.util包下查找
                    try {
                        return Class.forName("java.util." + className);
                    } catch (ClassNotFoundException ignored2) {
                        // 如果都找不到，重新抛出原始异常
                        throw e;
                    }
                }
            }
            // Only dotted names reach this rethrow. A bare name that fails all three tries
            // rethrows the first exception inside the fallback block.
            throw e;
        }
    }
    
    /**
     * 清除所有类型转换缓存
     */
    public static void clearCache() {
        // Only the cached strings and classes are dropped, and later calls compute them again.
        TYPE_TO_STRING_CACHE.clear();
        STRING_TO_CLASS_CACHE.clear();
    }
    
    /**
     * 获取缓存统计信息
     *
     * @return 缓存项数量
     */
    public static int getCacheSize() {
        // A plain sum of the entry counts of both maps.
        return TYPE_TO_STRING_CACHE.size() + STRING_TO_CLASS_CACHE.size();
    }
    
    /**
     * 获取Type到字符串缓存的大小
     *
     * @return 缓存项数量
     */
    public static int getTypeToStringCacheSize() {
        return TYPE_TO_STRING_CACHE.size();
    }
    
    /**
     * 获取字符串到Class缓存的大小
     *
     * @return 缓存项数量
     */
    public static int getStringToClassCacheSize() {
        return STRING_TO_CLASS_CACHE.size();
    }
    
    /**
     * 强制清理所有缓存，释放内存
     * <p>调用此方法会清理所有类型转换缓存。
     */
    public static void evictAll() {
        clearCache();
    }
    
    /**
     * 检查类型字符串是否为泛型类型（同时包含 '<' 和 '>'）
     *
     * @param typeString 类型字符串
     * @return true表示是泛型类型
     */
    public static boolean isGenericType(String typeString) {
        // Only checks that both characters occur somewhere, not their order or pairing, so ">x<"
        // also returns true.
        return typeString != null && typeString.contains("<") && typeString.contains(">");
    }
    
    /**
     * 检查类型是否为数组类型
     *
     * @param typeString 类型字符串
     * @return true表示是数组类型
     */
    public static boolean isArrayType(String typeString) {
        // No trimming is done, unlike getClassFromTypeName, so "int[] " with a trailing space
        // returns false.
        return typeString != null && typeString.endsWith("[]");
    }
}
