/*
 * Lists the account's numbers by getDid, with an "add number" row at the end, and opens a
 * web-portal number page on tap. Each start shows the cached static list, then loads fresh data on
 * the app executor and posts it to the main thread. There, the static list and the adapter labels
 * are both replaced, so list indexes match row positions. A tapped row becomes a vxlogin URL that
 * carries session values and the requested portal path, which is passed to WebPortalActivity.
 */
package com.belrorix.voxox.ui.preferences.webportal;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.digi.omni.R;
import com.belrorix.voxox.internal.VoxoxApp;
import com.belrorix.voxox.internal.SessionManager;
import com.belrorix.voxox.internal.datatypes.Extensions;
import com.belrorix.voxox.internal.network.UserAccountRestfulApi;
import com.belrorix.voxox.ui.WebPortalActivity;
import com.belrorix.voxox.ui.adapters.ItemAdapter;

import java.util.ArrayList;
import java.util.List;

public class NumbersActivity extends AppCompatActivity
        implements ItemAdapter.OnItemClickListener {

    /**
     * Both fields are class-wide and are set once in the static block, so every instance of this
     * screen reads and refreshes the same list.
     */
    private static final String addLabel;
    private static final List<Extensions> items;

    static {
        // getString needs the application instance to exist when this class first loads.
        VoxoxApp app = VoxoxApp.getInstance();
        addLabel = app.getString(R.string.action_add_new_number);
        items = new ArrayList<>();
    }

    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_numbers);

        setupToolbar();
        setupList();

    }

    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.default_numbers));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The bar is made visible only while a load is pending, so a start during a load neither
        // replaces the adapter nor queues a second fetch.
        if (progressBar.getVisibility() == View.GONE) {
            ItemAdapter adapter = new ItemAdapter(this, buildLabels(items));
            adapter.setOnItemClickListener(this);
            recyclerView.setAdapter(adapter);

            DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(itemDecoration);
            loadItems(adapter);
        }
    }

    private void setupList() {
        recyclerView = findViewById(R.id.Numbers);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        progressBar = findViewById(R.id.Numbers_progress_bar);

    }

    /**
     * The bar shows before the background task is queued and is hidden again only in showItems.
     */
    private void loadItems(ItemAdapter adapter) {
        progressBar.setVisibility(View.VISIBLE);

        VoxoxApp app = VoxoxApp.getInstance();
        app.getExecutor().execute(() -> fetchItems(adapter));
    }

    /**
     * Runs off the main thread. loadPrimaryNumber runs first on its own api object, and
     * subscriptions come from a fresh one. The result goes back through the main handler before
     * any view is touched.
     */
    private void fetchItems(ItemAdapter adapter) {
        UserAccountRestfulApi api = new UserAccountRestfulApi();
        api.loadPrimaryNumber();
        List<Extensions> extensions = new UserAccountRestfulApi().fetchSubscriptions();
        VoxoxApp app = VoxoxApp.getInstance();
        app.getMainHandler().post(() -> showItems(extensions, adapter));
    }

    /**
     * Clearing and refilling the static list in the same step as setting labels keeps hasItemAt
     * and isAddPosition consistent with what is displayed.
     */
    private void showItems(List<Extensions> extensions, ItemAdapter adapter) {
        progressBar.setVisibility(View.GONE);
        items.clear();
        items.addAll(extensions);
        adapter.setLabels(buildLabels(extensions));
        adapter.refresh();
    }

    /**
     * Gives one label per entry plus the add label last. Two entries give three rows, and the add
     * row is at position 2.
     */
    private List<String> buildLabels(List<Extensions> macros) {
        List<String> labels = new ArrayList<>();
        for (Extensions m : macros) {
            labels.add(m.getDid());
        }
        labels.add(addLabel);
        return labels;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Every "signupvx" in the stored route is removed before the vxlogin query is appended.
        String base = SessionManager.INSTANCE.getRoute551(this).replace("signupvx", "");
        String tempAuthToken = SessionManager.INSTANCE.getCallerIdLast();
        String tempAuthCompanyUserId = SessionManager.INSTANCE.getCompanyUserId(this);
        String baseUrl = "vxlogin?webView=1&tempAuthCompanyUserId=" + tempAuthCompanyUserId + "&tempAuthToken=" + tempAuthToken;
        String requestedPath;
        if (hasItemAt(position)) {
            Extensions item = items.get(position);
            // An existing number opens numberdetail keyed by getCompanyAccountId. For example,
            // account id 7 gives /vxportal/numbers/numberdetail?id=7 as the requested path.
            requestedPath = "numberdetail?id=" + item.getCompanyAccountId();
            openWebPortal(base + baseUrl + "&requestedPath=/vxportal/numbers/" + requestedPath);
        } else if (isAddPosition(position)) {
            // The add row opens the numbers page at its #addvirtualnumber anchor.
            requestedPath = "/vxportal/numbers/numbers#addvirtualnumber";
            openWebPortal(base + baseUrl + "&requestedPath=" + requestedPath);
        }
    }

    private void openWebPortal(String url) {
        Intent intent = new Intent(getApplicationContext(), WebPortalActivity.class);
        intent.putExtra("webUrl", url);
        startActivity(intent);
    }

    private boolean isAddPosition(int position) {
        return items.size() == position;
    }

    private boolean hasItemAt(int position) {
        // True only for positions below the list size. The row at index size is handled by
        // isAddPosition instead.
        return !items.isEmpty() && items.size() > position;
    }

}
