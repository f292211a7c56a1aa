package com.velvevia.mcp.data;

import com.velvevia.mcp.data.AnnotationInfo;
import com.velvevia.mcp.data.ParameterInfo;
import com.velvevia.mcp.data.ReturnInfo;

/** What the service is told of one tool. */
parcelable ToolInfo {
    String name;
    String description;
    String packageName;
    List<ParameterInfo> parameters;
    ReturnInfo returnInfo;
    AnnotationInfo annotation;
}
