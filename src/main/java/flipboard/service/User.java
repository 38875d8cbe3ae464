package flipboard.service;

import java.util.ArrayList;
import java.util.List;

import events.EventEmitter;

/**
 * The current user: signed out (anonymous, uid "0") until a login, with the sections the content
 * server keeps for them.
 */
public class User {
    public enum Message { SYNC_STARTED, SYNC_SUCCEEDED, SYNC_FAILED }

    public final String uid;
    public final EventEmitter<Message> syncStateBus = new EventEmitter<>();
    private List<Section> sections = new ArrayList<>();

    public User(String uid) {
        this.uid = uid;
    }

    public boolean isAnonymous() {
        return "0".equals(uid);
    }

    public List<Section> getSections() {
        return sections;
    }

    /** Loads the user's sections from the content server, reporting on syncStateBus. */
    public void sync() {
        syncStateBus.emit(Message.SYNC_STARTED);
        FlipboardManager.instance.getFlapClient().userSections(uid).subscribe(
                response -> {
                    sections = response.getSections() != null ? response.getSections() : new ArrayList<>();
                    syncStateBus.emit(Message.SYNC_SUCCEEDED);
                },
                error -> syncStateBus.emit(Message.SYNC_FAILED));
    }
}
