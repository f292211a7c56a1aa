/*
 * Base type for every prompt content item. It holds the type string and converts items to and from
 * JSON through one shared Gson instance.
 */
package com.velvevia.mcp.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.velvevia.mcp.utils.PromptContentDeserializer;

/**
 * An abstract base class representing a piece of content within a prompt message.
 * It supports serialization to and deserialization from JSON.
 */
public abstract class PromptContent {
    public final static String Text = "text";
    public final static String Image = "image";
    public final static String Audio = "audio";
    public final static String Resource = "resource";
    public final static String Unknown = "unknown";

    /**
     * Gson cannot build the abstract PromptContent itself, so fromAgent relies on the
     * PromptContentDeserializer registered here.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(PromptContent.class, new PromptContentDeserializer())
            .create();

    @SerializedName("type")
    private final String type;

    protected PromptContent(String type) {
        this.type = type;
    }

    public String getType() { return type; }

    /**
     * Gson writes the fields of the runtime subclass plus the inherited type. It skips static
     * constants and leaves out null fields, because serializeNulls is not enabled.
     */
    public String toAgent() { return gson.toJson(this); }

    public static PromptContent fromAgent(String jsonString) {
        return gson.fromJson(jsonString, PromptContent.class);
    }
}
