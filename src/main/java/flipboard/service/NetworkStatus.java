package flipboard.service;

/**
 * The app's standing towards the content server: whether the device is online and whether the
 * current user is signed in.
 */
public class NetworkStatus {
    private final FlipboardManager manager;

    NetworkStatus(FlipboardManager manager) {
        this.manager = manager;
    }

    public boolean isOnline() {
        return !manager.getNetworkManager().isOffline();
    }

    public boolean isLoggedIn() {
        return manager.getUser().isLoggedIn();
    }
}
