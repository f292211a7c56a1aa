/*
 * Checks the Prompt helpers that write the agent's content JSON, and PromptContent.fromAgent,
 * which reads that JSON back into the content class its "type" field names. The tests cover text,
 * image, audio and resource content, the builders' refusal of null or blank input, and the Java
 * type a text value's JSON narrows to. They also cover the JsonParseException for an unknown type
 * or a missing type or value.
 */
package com.velvevia.mcp.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import org.junit.Test;

public class PromptTest {

    @Test
    public void promptsWriteTheAgentsJsonAndReadBackIntoTheirClass() {
        String text = Prompt.text("hi");
        assertEquals("{\"value\":\"hi\",\"type\":\"text\"}", text);
        assertEquals("hi", ((PromptTextContent<?>) PromptContent.fromAgent(text)).getValue());
        // With no value only the type is written; fromAgent later refuses this JSON.
        assertEquals("{\"type\":\"text\"}", Prompt.textAllowNull());

        PromptImageContent image = (PromptImageContent) PromptContent.fromAgent(
                Prompt.image("content://a.png", "image/png"));
        assertEquals("content://a.png", image.getPrimaryUri());
        assertTrue(image.isUseUri());
        PromptAudioContent audio = (PromptAudioContent) PromptContent.fromAgent(
                Prompt.audio("content://a.ogg", "audio/ogg"));
        assertEquals("audio/ogg", audio.getMimeType());
        PromptResourceContent resource = (PromptResourceContent) PromptContent.fromAgent(
                Prompt.resource("file://r", "R", "text/plain", "body"));
        assertEquals("resource", resource.getType());
        assertEquals("body", resource.getResource().getText());
    }

    @Test
    public void buildersRefuseBadInput() {
        assertThrows(IllegalStateException.class, () -> Prompt.text(null));
        assertThrows(IllegalStateException.class, () -> Prompt.image(null, "image/png"));
        // A blank mime type is refused just as a null one is.
        assertThrows(IllegalStateException.class, () -> Prompt.image("content://a", " "));
        assertThrows(IllegalStateException.class, () -> Prompt.audio(" ", "audio/ogg"));
        assertThrows(IllegalStateException.class, () -> new PromptResourceContent.Builder().build());
    }

    /**
     * Splices raw JSON in as the text value and returns what fromAgent made of it.
     */
    private static Object value(String json) {
        return ((PromptTextContent<?>) PromptContent.fromAgent("{\"type\":\"text\",\"value\":" + json + "}"))
                .getValue();
    }

    @Test
    public void textValuesNarrowToTheirType() {
        // 42 fits in an int, so it stays an Integer.
        assertEquals(42, value("42"));
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so it becomes a Long.
        assertEquals(3000000000L, value("3000000000"));
        // Exponent notation yields a Double even when the value is whole.
        assertEquals(1000.0, value("1e3"));
        // Twenty digits overflow a long as well, so the value falls back to a double.
        assertEquals(1.0E20, value("99999999999999999999"));
        assertEquals(true, value("true"));
        // Objects are not narrowed and stay as Gson elements.
        assertTrue(value("{\"a\":1}") instanceof JsonElement);
    }

    @Test
    public void unknownMissingTypeOrValueIsRefused() {
        assertThrows(JsonParseException.class, () -> PromptContent.fromAgent("{\"type\":\"video\"}"));
        assertThrows(JsonParseException.class, () -> PromptContent.fromAgent("{\"value\":1}"));
        assertThrows(JsonParseException.class, () -> PromptContent.fromAgent(Prompt.textAllowNull()));
    }
}
