/*
 * Holds one audio item of a prompt message, as either inline data or a URI, together with a
 * required mime type. The Builder collects the fields, build() checks them, and only then does the
 * private constructor copy them into final fields, so a built item cannot change. It is turned
 * into JSON through the inherited toAgent().
 */
package com.velvevia.mcp.protocol;

/**
 * Represents an audio content item within a prompt message.
 * This class can represent audio either as raw data or via a URI.
 */
public final class PromptAudioContent extends PromptContent {
    private final String data;
    private final String mimeType;
    private final boolean useUri;
    private final String primaryUri;

    /**
     * super(Audio) sets the inherited type to "audio", which Gson writes under the "type" key next
     * to these fields.
     */
    private PromptAudioContent(Builder builder) {
        super(Audio);
        this.data = builder.data;
        this.mimeType = builder.mimeType;
        this.useUri = builder.useUri;
        this.primaryUri = builder.primaryUri;
    }

    // Getters
    public String getData() { return data; }
    public String getMimeType() { return mimeType; }
    public boolean isUseUri() { return useUri; }
    public String getPrimaryUri() { return primaryUri; }

    // Builder
    public static class Builder {
        private String data;
        private String mimeType;
        private boolean useUri = false;
        private String primaryUri;

        @Deprecated
        public Builder data(String data) { this.data = data; return this; }
        public Builder mimeType(String mimeType) { this.mimeType = mimeType; return this; }

        @Deprecated
        public Builder useUri(boolean useUri) { this.useUri = useUri; return this; }

        /**
         * A non-null URI also switches useUri on, but null leaves useUri as it was. So
         * primaryUri("x") followed by primaryUri(null) keeps useUri true, and build() then fails
         * on the URI check.
         */
        public Builder primaryUri(String primaryUri) {
            this.primaryUri = primaryUri;
            if (this.primaryUri != null) {
                this.useUri = true;
            }
            return this;
        }

        /**
         * Example: mime type "audio/mpeg" plus a URI passes. With no URI and no data, useUri stays
         * false and the data check throws. Because of trim(), a blank mime type or URI counts as
         * empty.
         */
        public PromptAudioContent build() {
            if(mimeType == null || mimeType.trim().isEmpty()) {
                throw new IllegalStateException("MimeType cannot be null or empty for audio content.");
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
            return new PromptAudioContent(this);
        }
    }
}
