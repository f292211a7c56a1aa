/*
 * Gson deserializer for PromptContent that picks the concrete subtype from the object's "type"
 * field. A "text" object is built here from its "value": JSON primitives are coerced to Java
 * values, and objects or arrays are kept as JsonElement. "image", "audio" and "resource" are
 * handed back to the Gson context with the concrete class, and any other or missing type raises
 * JsonParseException.
 */
package com.velvevia.mcp.utils;

import androidx.annotation.RestrictTo;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.velvevia.mcp.protocol.PromptAudioContent;
import com.velvevia.mcp.protocol.PromptContent;
import com.velvevia.mcp.protocol.PromptImageContent;
import com.velvevia.mcp.protocol.PromptResourceContent;
import com.velvevia.mcp.protocol.PromptTextContent;

import java.lang.reflect.Type;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class PromptContentDeserializer implements JsonDeserializer<PromptContent> {

    @Override
    public PromptContent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        // getAsJsonObject throws IllegalStateException when the element is not a JSON object, so
        // arrays and primitives never reach the type check.
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement typeElement = jsonObject.get("type");
        if (typeElement == null) {
            throw new JsonParseException("JSON对象中缺少 'type' 字段");
        }

        // A "type" that is JSON null passes the null check above as a JsonNull element, and
        // getAsString then throws instead of returning a string.
        String type = typeElement.getAsString();
        switch (type) {
            case "text":
                JsonElement valueEl = jsonObject.get("value");
                if (valueEl != null && valueEl.isJsonPrimitive()) {
                    Object coercedValue = null;
                    JsonPrimitive prim = valueEl.getAsJsonPrimitive();
                    if (prim.isBoolean()) {
                        coercedValue = prim.getAsBoolean();
                    } else if (prim.isNumber()) {
                        // 先尝试作为整数解析，失败则作为浮点数处理；避免强转导致的精度丢失
                        // 规则：若字符串不含小数点或指数标记，并且可被解析为 long，则在 int 范围内转为 Integer，否则转为 Long；
                        // 若解析失败再回退为 Double。
                        String numStr = prim.getAsString();
                        // Examples: "42" becomes Integer 42 and "3000000000" becomes Long. "1.5"
                        // or "1e3" becomes Double. "99999999999999999999" has no dot but overflows
                        // long, so parseLong throws and it becomes Double.
                        if (numStr.indexOf('.') < 0 && numStr.indexOf('e') < 0 && numStr.indexOf('E') < 0) {
                            try {
                                long l = Long.parseLong(numStr);
                                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                                    coercedValue = (int) l;
                                } else {
                                    coercedValue = l;
                                }
                            } catch (NumberFormatException e) {
                                // 超出 long 范围时回退为 Double
                                coercedValue = prim.getAsDouble();
                            }
                        } else {
                            // 含小数点 / 指数，按 Double 处理
                            coercedValue = prim.getAsDouble();
                        }
                    } else if (prim.isString()) {
                        coercedValue = prim.getAsString();
                    }
                    // The value given to the builder is Boolean, Integer, Long, Double or String,
                    // since a JsonPrimitive is always a boolean, a number or a string.
                    return new PromptTextContent.Builder<>()
                            .value(coercedValue)
                            .build();
                }
                // Objects and arrays are passed on as the JsonElement itself, not converted to
                // maps or lists.
                if (valueEl != null && (valueEl.isJsonObject() || valueEl.isJsonArray())) {
                    return new PromptTextContent.Builder<>()
                            .value(valueEl)
                            .build();
                }
                // Reached when "value" is absent or JSON null, since JsonNull is neither a
                // primitive nor an object or array.
                throw new JsonParseException("PromptTextContent requires a 'value' field.");
            case "image":
                return context.deserialize(jsonObject, PromptImageContent.class);
            case "audio":
                return context.deserialize(jsonObject, PromptAudioContent.class);
            case "resource":
                return context.deserialize(jsonObject, PromptResourceContent.class);
            default:
                throw new JsonParseException("未知的 type 类型: " + type);
        }
    }
}
