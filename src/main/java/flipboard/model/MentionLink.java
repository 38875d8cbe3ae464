package flipboard.model;

/**
 * A mention of a user or section inside a caption: what is mentioned and where it sits in the
 * caption text. Sent along with a flip.
 */
public class MentionLink {
    /** What is mentioned, e.g. "user" or "section". */
    public String type;
    /** The mentioned user's id or section's remoteid. */
    public String id;
    /** The text shown for the mention, e.g. "@ada". */
    public String text;
    /** Start offset of the mention in the caption. */
    public int offset;
    public int length;

    public MentionLink() {
    }

    public MentionLink(String type, String id, String text, int offset, int length) {
        this.type = type;
        this.id = id;
        this.text = text;
        this.offset = offset;
        this.length = length;
    }

    public String getType() {
        return type;
    }
}
