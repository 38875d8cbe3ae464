package flipboard.model;

/**
 * Sent on {@code sectionTitleBus} when the title (or masthead) of the section with this remoteid
 * changed.
 */
public class SectionTitleEvent {
    public final String remoteid;

    public SectionTitleEvent(String remoteid) {
        this.remoteid = remoteid;
    }

    public String getRemoteid() {
        return remoteid;
    }
}
