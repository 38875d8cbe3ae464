/*
 * Shows a profile screen. It sets up a white toolbar with a divider and the profile title, then
 * places a ContentGuideFragment into the content frame, passing this activity's intent extras as
 * the fragment's arguments.
 */
package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.content.ContentGuideFragment;

import flipboard.gui.actionbar.FLToolbar;

import app.R;

public class ProfileActivity extends FlipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUsesToolbar(true);
        setContentView(R.layout.profile_activity);
        FLToolbar toolbar = findViewById(R.id.toolbar);
        setToolbar(toolbar);
        toolbar.setTitle(R.string.profile_title);

        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setDividerEnabled(true);


        View content = findViewById(R.id.content_frame);

        Fragment fragment = new ContentGuideFragment();
        fragment.setArguments(getIntent().getExtras());

        // Using replace with the "PROFILE" tag swaps out whatever fragment already occupies the
        // frame.
        getSupportFragmentManager().beginTransaction()
                .replace(content.getId(), fragment, "PROFILE")
                .commit();
    }

    @Override
    public String getPageName() {
        return "profile";
    }
}
