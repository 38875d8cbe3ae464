package flipboard.model;

/**
 * An article prepared for the reader view; the payload's document is handed as JSON to the
 * reader page's script.
 */
public class ReaderDocument {
    public Payload payload;

    public static class Payload {
        /** The article as the reader page's script takes it (a JSON object). */
        public Object document;

        public Object getDocument() {
            return document;
        }
    }

    public Payload getPayload() {
        return payload;
    }
}
