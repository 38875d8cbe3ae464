package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.content.ContentGuideFragment;

import flipboard.gui.actionbar.FLToolbar;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;

/**
 * Shows the profile screen as a ContentGuideFragment in the content frame, below a white toolbar
 * with a divider.
 */
public class ProfileActivity extends FlipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUsesToolbar(true);
        setContentView(LayoutRes.profile_activity);
        FLToolbar fltoolbar = (FLToolbar) findViewById(IdRes.toolbar);
        // The layout's toolbar becomes the activity toolbar before its title and style are set.
        setToolbar(fltoolbar);
        fltoolbar.setTitle(StringRes.profile_title);

        fltoolbar.setBackgroundColor(Color.WHITE);
        fltoolbar.setDividerEnabled(true);


        View content = findViewById(IdRes.content_frame);

        Fragment fragment = new ContentGuideFragment();
        fragment.s3(getIntent().getExtras());

        F().n()
                .c(content.getId(), fragment, "PROFILE")
                .i();
    }

    @Override
    public String getPageName() {
        return "profile";
    }
}
