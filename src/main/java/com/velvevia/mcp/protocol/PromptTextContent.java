/*
 * Wraps a single value of any type as text content. build() rejects a null value unless allowNull
 * was set first.
 */
package com.velvevia.mcp.protocol;

import com.velvevia.mcp.utils.JsonSerializer;

/**
 * Represents a text content item within a prompt message.
 */
public final class PromptTextContent<T> extends PromptContent {
    private final T value;

    private PromptTextContent(Builder<T> builder) {
        super(Text);
        this.value = builder.value;
    }

    // Getter
    public T getValue() {
        return value;
    }

    /**
     * Serializes the value to a JSON string using {@link JsonSerializer}.
     */
    public String toJson() {
        // Goes through JsonSerializer, which is separate from toAgent. toAgent serializes the
        // whole item, value included, with the shared Gson.
        return JsonSerializer.toJson(value);
    }

    // Builder
    public static class Builder<T> {
        private T value;
        private boolean allowNull;

        public Builder<T> value(T value) {
            this.value = value;
            return this;
        }

        public Builder<T> allowNull(boolean allowNull) {
            this.allowNull = allowNull;
            return this;
        }

        /**
         * Example: value(null) on its own throws here. allowNull(true).value(null) builds, and
         * toAgent then leaves value out of the JSON.
         */
        public PromptTextContent<T> build() {
            if (value == null && !allowNull) {
                throw new IllegalStateException("Text content cannot be null.");
            }
            return new PromptTextContent<>(this);
        }
    }
}
