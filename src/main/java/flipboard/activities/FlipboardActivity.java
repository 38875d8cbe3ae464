package flipboard.activities;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.AppCompatActivity;

import flipboard.gui.actionbar.FLToolbar;
import flipboard.service.FlipboardManager;

/**
 * The base of every screen: the app core at hand, the toolbar, and back presses offered to the
 * listeners (sheets, dialogs) before the screen itself.
 */
public abstract class FlipboardActivity extends AppCompatActivity {

    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    /** A back-press listener that dismisses what it was registered for. */
    public interface Dismiss extends OnBackPressedListener {
    }

    public final FlipboardManager appManager = FlipboardManager.instance;
    private final List<OnBackPressedListener> backPressedListeners = new ArrayList<>();
    private boolean usesToolbar;
    private FLToolbar toolbar;

    /** The name the screen is logged under. */
    public abstract String getPageName();

    public void addOnBackPressedListener(OnBackPressedListener listener) {
        backPressedListeners.add(listener);
    }

    public void removeOnBackPressedListener(OnBackPressedListener listener) {
        backPressedListeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        // The listener added last is asked first.
        for (int i = backPressedListeners.size() - 1; i >= 0; i--) {
            if (backPressedListeners.get(i).onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    public void setUsesToolbar(boolean usesToolbar) {
        this.usesToolbar = usesToolbar;
    }

    public void setToolbar(FLToolbar toolbar) {
        this.toolbar = toolbar;
        if (usesToolbar) {
            setSupportActionBar(toolbar);
        }
    }

    public FLToolbar getToolbar() {
        return toolbar;
    }
}
