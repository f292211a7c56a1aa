/*
 * Holds one image item of a prompt message, as inline data or a URI, together with a mime type and
 * optional annotations. The Builder gathers the values, and build() checks the mime type and the
 * chosen source before the private constructor copies them. After that the item is read only
 * through its getters, and the inherited toAgent() turns it into JSON.
 */
package com.velvevia.mcp.protocol;

/**
 * Represents an image content item within a prompt message.
 * This class can represent an image either as raw data or via a URI.
 */
public final class PromptImageContent extends PromptContent {
    private final String data;
    private final String mimeType;
    private final Annotations annotations;
    private final boolean useUri;
    private final String primaryUri;

    private PromptImageContent(Builder builder) {
        // Fixes the inherited type to "image", which is the value written under "type" in the
        // JSON.
        super(Image);
        this.data = builder.data;
        this.mimeType = builder.mimeType;
        this.annotations = builder.annotations;
        this.useUri = builder.useUri;
        this.primaryUri = builder.primaryUri;
    }

    // Getters
    public String getData() { return data; }
    public String getMimeType() { return mimeType; }
    public Annotations getAnnotations() { return annotations; }
    public boolean isUseUri() { return useUri; }
    public String getPrimaryUri() { return primaryUri; }

    // Nested Content-specific Annotations class
    public static class Annotations {
        /**
         * The array reference is kept exactly as given and returned by the getter without a copy,
         * so later changes to that array show up here.
         */
        private final String[] audience;
        /**
         * No range check is done on priority, and audience entries are not checked against McpSpec
         * values.
         */
        private final double priority;

        public Annotations(String[] audience, double priority) {
            this.audience = audience;
            this.priority = priority;
        }

        public String[] getAudience() { return audience; }
        public double getPriority() { return priority; }
    }

    // Builder
    public static class Builder {
        private String data;
        private String mimeType;
        private Annotations annotations;
        private boolean useUri = false;
        private String primaryUri;

        @Deprecated
        public Builder data(String data) { this.data = data; return this; }
        public Builder mimeType(String mimeType) { this.mimeType = mimeType; return this; }
        @Deprecated
        public Builder annotations(Annotations annotations) { this.annotations = annotations; return this; }

        @Deprecated
        public Builder useUri(boolean useUri) { this.useUri = useUri; return this; }

        /**
         * A non-null URI turns useUri on. A null URI leaves the earlier useUri setting in place.
         */
        public Builder primaryUri(String primaryUri) {
            this.primaryUri = primaryUri;
            if (this.primaryUri != null) {
                this.useUri = true;
            }
            return this;
        }

        /**
         * The checks run in this order: first the mime type, then either the URI or the data,
         * depending on useUri. Example: mimeType("image/png").primaryUri("  ") fails on the URI
         * check, because the trimmed URI is empty. Annotations are optional and never checked.
         */
        public PromptImageContent build() {
            if(mimeType == null || mimeType.trim().isEmpty()) {
                throw new IllegalStateException("MimeType cannot be null or empty for image content.");
            }
            if (useUri) {
                if(primaryUri == null || primaryUri.trim().isEmpty()) {
                    throw new IllegalStateException("Primary URI must be set when useUri is true.");
                }
            } else {
                if(data == null) {
                    throw new IllegalStateException("Data must be set when useUri is false.");
                }
            }
            return new PromptImageContent(this);
        }
    }
}
