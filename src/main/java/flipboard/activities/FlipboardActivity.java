package flipboard.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.appcompat.app.AppCompatActivity;

import com.flipboard.bottomsheet.BottomSheetLayout;

import app.lifecycle.ActivityEvent;
import flipboard.createMagazine.CreateCustomMagazineActivity;
import flipboard.gui.ToastHelper;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.service.FlipboardManager;
import flipboard.service.MagazineIdEvent;
import flipboard.service.SharedPrefs;
import flipboard.service.UserService;
import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * The base of every screen: the app core at hand, the content inside a bottom-sheet layout under
 * an optional toolbar, back presses offered to the listeners (sheets, dialogs) before the screen
 * itself, lifecycle events, loading dialogs, toasts, permissions and result callbacks.
 */
public abstract class FlipboardActivity extends AppCompatActivity {

    public interface OnBackPressedListener {
        boolean onBackPressed();
    }

    /** A back-press listener that dismisses what it was registered for. */
    public interface Dismiss extends OnBackPressedListener {
    }

    public final FlipboardManager appManager = FlipboardManager.instance;
    /** The layout that shows bottom sheets over the screen's content. */
    public BottomSheetLayout bottomSheet;
    private final List<OnBackPressedListener> backPressedListeners = new ArrayList<>();
    private final Subject<ActivityEvent> lifecycle = PublishSubject.<ActivityEvent>create().toSerialized();
    private final Map<Integer, Function3<Integer, Integer, Intent, Unit>> resultCallbacks = new HashMap<>();
    private final Map<Integer, Subject<Boolean>> permissionRequests = new HashMap<>();
    private final OnBackPressedListener dismissSheet = () -> {
        if (bottomSheet.isSheetShowing()) {
            bottomSheet.dismissSheet();
            return true;
        }
        return false;
    };
    private LinearLayout contentContainer;
    private View contentView;
    private boolean usesToolbar;
    private FLToolbar toolbar;
    private boolean active;
    private boolean inForeground;
    private Object activePage;
    private Object currentFlipView;
    private LoadingDialog loadingDialog;

    /** The name the screen is logged under. */
    public abstract String getPageName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateFullscreen();
        lifecycle.onNext(ActivityEvent.CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        inForeground = true;
        lifecycle.onNext(ActivityEvent.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        lifecycle.onNext(ActivityEvent.RESUME);
    }

    @Override
    protected void onPause() {
        active = false;
        lifecycle.onNext(ActivityEvent.PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        inForeground = false;
        lifecycle.onNext(ActivityEvent.STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.onNext(ActivityEvent.DESTROY);
        dismissLoadingDialog();
        super.onDestroy();
    }

    public Observable<ActivityEvent> lifecycleEvents() {
        return lifecycle.hide();
    }

    public LifecycleBinder getLifecycleBinder() {
        return new LifecycleBinder();
    }

    /** True while the screen is resumed. */
    public boolean isActive() {
        return active;
    }

    /** True while the screen is started (visible). */
    public boolean isInForeground() {
        return inForeground;
    }

    /** True while fragments may still be committed and dialogs shown. */
    public boolean isStateSafe() {
        return !isFinishing() && !isDestroyed() && !getSupportFragmentManager().isStateSaved();
    }

    public void setActivePage(Object page) {
        activePage = page;
    }

    public void setCurrentFlipView(Object flipView) {
        currentFlipView = flipView;
    }

    // Content and toolbar

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, null, false));
    }

    @Override
    public void setContentView(View view) {
        contentContainer = new LinearLayout(this);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        if (toolbar != null && toolbar.getParent() == null) {
            contentContainer.addView(toolbar);
        }
        contentView = view;
        contentContainer.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        bottomSheet = new BottomSheetLayout(this);
        bottomSheet.addView(contentContainer);
        super.setContentView(bottomSheet);
    }

    public View getContentView() {
        return contentView;
    }

    public View getContentContainer() {
        return contentContainer;
    }

    public BottomSheetLayout getBottomSheetLayout() {
        return bottomSheet;
    }

    /** Where a page adds its own toolbar items: the screen's toolbar, else the content container. */
    public ViewGroup toolbarContainer() {
        return toolbar != null ? toolbar : contentContainer;
    }

    public ToolbarController toolbarController() {
        return new ToolbarController();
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

    /** The screen's toolbar; a screen whose layout has none gets one above its content. */
    public FLToolbar getToolbar() {
        if (toolbar == null) {
            toolbar = new FLToolbar(this);
            if (contentContainer != null) {
                contentContainer.addView(toolbar, 0);
            }
        }
        return toolbar;
    }

    /** Applies the fullscreen setting to the window. */
    public void updateFullscreen() {
        if (SharedPrefs.getAppPrefs().getBoolean("fullscreen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // Bottom sheets and back presses

    /** A sheet was shown: back dismisses it first. */
    public void onBottomSheetShown(boolean expanded, boolean fullScreen) {
        removeOnBackPressedListener(dismissSheet);
        addOnBackPressedListener(dismissSheet);
    }

    public void onBottomSheetDismissed() {
        removeOnBackPressedListener(dismissSheet);
    }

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

    /** Hook for screens that react to an item shown in their content; the base does nothing. */
    public void onItemShown(boolean fullBleed, boolean hideToolbar) {
    }

    /** Hook for screens that react to an item leaving their content; the base does nothing. */
    public void onItemHidden() {
    }

    // Loading dialogs and toasts

    public LoadingDialog createLoadingDialog() {
        dismissLoadingDialog();
        loadingDialog = new LoadingDialog();
        return loadingDialog;
    }

    public LoadingDialog progressDialog() {
        return createLoadingDialog();
    }

    public LoadingDialog getLoadingIndicator() {
        return createLoadingDialog();
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void dismissProgress() {
        dismissLoadingDialog();
    }

    public void dismissLoadingIndicator() {
        dismissLoadingDialog();
    }

    public Toaster getToaster() {
        return new Toaster();
    }

    public ToastHelper getToastHelper() {
        return new ToastHelper(this);
    }

    // Permissions and results

    /** Emits whether the permission is granted, asking the user when it is not yet. */
    public Observable<Boolean> requestPermission(String permission) {
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true);
        }
        int requestCode = 0x4000 + permissionRequests.size();
        Subject<Boolean> result = PublishSubject.create();
        permissionRequests.put(requestCode, result);
        requestPermissions(new String[]{permission}, requestCode);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Subject<Boolean> result = permissionRequests.remove(requestCode);
        if (result != null) {
            result.onNext(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            result.onComplete();
        }
    }

    public void startActivityForResultWithCallback(Intent intent, int requestCode, Function3<Integer, Integer, Intent, Unit> callback) {
        resultCallbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    public void launchForResult(Intent intent, int requestCode, Function3<Integer, Integer, Intent, Unit> callback) {
        startActivityForResultWithCallback(intent, requestCode, callback);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Function3<Integer, Integer, Intent, Unit> callback = resultCallbacks.remove(requestCode);
        if (callback != null) {
            callback.invoke(requestCode, resultCode, data);
        }
        // The magazine form opened from the flip sheet's picker (request 2732) names the magazine it
        // created: the open flip sheet flips into it.
        if (requestCode == 2732 && resultCode == RESULT_OK && data != null) {
            UserService.Companion.getEventBus().post(new MagazineIdEvent(data.getStringExtra(CreateCustomMagazineActivity.RESULT_MAGAZINE_ID)));
        }
    }

    /** Ends a stream when the screen is destroyed. */
    public class LifecycleBinder {
        public <T> ObservableTransformer<T, T> bind() {
            return upstream -> upstream.takeUntil(lifecycle.filter(event -> event == ActivityEvent.DESTROY));
        }
    }

    /** A modal spinner over the screen. */
    public class LoadingDialog {
        private final Dialog dialog = new Dialog(FlipboardActivity.this);

        LoadingDialog() {
            dialog.setContentView(new ProgressBar(FlipboardActivity.this));
        }

        public LoadingDialog setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public void show() {
            if (isStateSafe()) {
                dialog.show();
            }
        }

        void dismiss() {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /** Short messages to the user. */
    public class Toaster {
        public void show(String text) {
            Toast.makeText(FlipboardActivity.this, text, Toast.LENGTH_SHORT).show();
        }

        public void showText(String text) {
            show(text);
        }

        public void showError(String text) {
            Toast.makeText(FlipboardActivity.this, text, Toast.LENGTH_LONG).show();
        }
    }

    /** Messages shown against the toolbar. */
    public class ToolbarController {
        public void showError(String error) {
            getToaster().showError(error);
        }
    }
}
