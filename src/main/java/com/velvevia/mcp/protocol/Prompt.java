package com.velvevia.mcp.protocol;

/**
 * A public Facade that provides simple methods to generate AI-readable prompt strings.
 */
public final class Prompt {
    private Prompt() {}

    /**
     * Generates a JSON string for text content.
     * @param value The text content value; must not be null.
     */
    public static <T> String text(T value) {
        // Throws IllegalStateException when value is null; textAllowNull covers that case.
        return new PromptTextContent.Builder<T>().value(value).build().toAgent();
    }

    /**
     * Generates a JSON string for text content with a null value.
     */
    public static String textAllowNull() {
        // The Gson in PromptContent omits null fields, so the output is {"type":"text"} with no
        // value key.
        return new PromptTextContent.Builder<>().allowNull(true).value(null).build().toAgent();
    }

    /**
     * Generates a JSON string for image content (must be URI-based).
     * @param uri The primary URI of the image.
     * @param mimeType The mime type of the image.
     */
    public static String image(String uri, String mimeType) {
        // mimeType and uri must both be non-blank or build throws IllegalStateException. A null
        // uri leaves the builder in data mode, which then fails because data is null.
        return new PromptImageContent.Builder().mimeType(mimeType).primaryUri(uri).build().toAgent();
    }

    /**
     * Generates a JSON string for audio content (must be URI-based).
     * @param uri The primary URI of the audio.
     * @param mimeType The mime type of the audio.
     */
    public static String audio(String uri, String mimeType) {
        // Same rules as image.
        return new PromptAudioContent.Builder().mimeType(mimeType).primaryUri(uri).build().toAgent();
    }

    /**
     * Generates a JSON string for resource content.
     * @param uri Resource identifier (URI) associated with the content.
     * @param title Human-readable title or short name for the content.
     * @param mimeType Media type describing the content's data format.
     * @param text The main textual content or body of the resource.
     */
    public static String resource(String uri, String title, String mimeType, String text) {
        // Annotations are always null here. The builder rejects only a null Resource, so any of
        // the four strings may be null.
        PromptResourceContent.Resource res = new PromptResourceContent.Resource(uri, title, mimeType, text, null);
        return new PromptResourceContent.Builder().resource(res).build().toAgent();
    }
}
