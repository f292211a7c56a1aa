/*
 * Wraps a single Resource in a prompt message item typed "resource". The Resource carries a uri,
 * title, mime type, text and optional annotations, and none of these is checked. The Builder only
 * insists that a Resource was supplied. Prompt.resource builds one of these with null annotations,
 * and Gson then leaves annotations out of the JSON.
 */
package com.velvevia.mcp.protocol;

/**
 * Represents a resource content item within a prompt message.
 */
public final class PromptResourceContent extends PromptContent{
    private final Resource resource;

    private PromptResourceContent(Builder builder) {
        // Fixes the inherited type to "resource".
        super(Resource);
        this.resource = builder.resource;
    }

    // Getter
    public Resource getResource() { return resource; }

    // Nested Resource-specific classes
    public static class Resource {
        private final String uri;
        private final String title;
        private final String mimeType;
        private final String text;
        private final ResourceAnnotations annotations;

        /**
         * Every argument may be null, and nothing here validates the uri or the mime type. Null
         * fields are simply omitted when the item is serialized.
         */
        public Resource(String uri, String title, String mimeType, String text, ResourceAnnotations annotations) {
            this.uri = uri;
            this.title = title;
            this.mimeType = mimeType;
            this.text = text;
            this.annotations = annotations;
        }

        public String getUri() { return uri; }
        public String getTitle() { return title; }
        public String getMimeType() { return mimeType; }
        public String getText() { return text; }
        public ResourceAnnotations getAnnotations() { return annotations; }
    }

    public static class ResourceAnnotations {
        private final String[] audience;
        private final double priority;
        /**
         * Kept as a plain string and never parsed. Any format passes through to the JSON
         * unchanged.
         */
        private final String lastModified;

        /**
         * As in the image annotations, the audience array is stored without a copy. Priority and
         * audience values are not range-checked or validated.
         */
        public ResourceAnnotations(String[] audience, double priority, String lastModified) {
            this.audience = audience;
            this.priority = priority;
            this.lastModified = lastModified;
        }

        public String[] getAudience() { return audience; }
        public double getPriority() { return priority; }
        public String getLastModified() { return lastModified; }
    }

    // Builder
    public static class Builder {
        private Resource resource;

        public Builder resource(Resource resource) { this.resource = resource; return this; }

        /**
         * This is the only validation in this type. A Resource whose fields are all null still
         * builds successfully.
         */
        public PromptResourceContent build() {
            if(resource == null) {
                throw new IllegalStateException("Resource object cannot be null.");
            }
            return new PromptResourceContent(this);
        }
    }
}
