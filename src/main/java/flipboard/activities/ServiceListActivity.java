/*
 * Hosts a ServiceListFragment in a single-fragment layout, built from four string extras of the
 * launching intent: account id, page key, title and section list item.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.tile.ServiceListFragment;

import app.R;

public class ServiceListActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        View content = findViewById(R.id.content_frame);

        Intent intent = getIntent();
        // Any extra the intent lacks comes back null and is passed to newInstance as null.
        String accountId = intent.getStringExtra("key_account_id");
        String serviceId = intent.getStringExtra("key_pagekey");
        String title = intent.getStringExtra("key_title");
        String sectionListItemId = intent.getStringExtra("key_section_list_item");
        ServiceListFragment fragment = ServiceListFragment.newInstance(accountId, serviceId, title, sectionListItemId);
        // replace swaps out whatever fragment the content frame already holds.
        getSupportFragmentManager().beginTransaction()
                .replace(content.getId(), fragment, "SERVICE_LIST")
                .commit();
    }

    @Override
    public String getPageName() {
        return "service_list";
    }
}
