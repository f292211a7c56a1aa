package com.velvevia.mcp.data;

/** One parameter of a tool, at its position in the Java method. */
parcelable ParameterInfo {
    int index;
    String name;
    String description;
    String javaType;
    boolean required;
    String defaultValue;
}
