package com.taltato.likemeter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.taltato.likemeter.adapter.TabPagerAdapter;
import com.taltato.likemeter.utils.AnalyticsHelper;

/**
 * The results of the last calculation as two cards: the top posts and the top likers.
 */
public class ResultsActivity extends ULMActivity {

    private ViewPager pager;
    private Bitmap shareBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        pager = (ViewPager) findViewById(R.id.results_viewpager);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addTab(ResultsFragment.newInstance(ResultsKind.ResultsPosts), getString(R.string.results_tab_posts));
        adapter.addTab(ResultsFragment.newInstance(ResultsKind.ResultsUsers), getString(R.string.results_tab_users));
        pager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.results_tabs)).setupWithViewPager(pager);
    }

    public ResultsKind getCurrentTab() {
        return ResultsKind.fromInt(pager.getCurrentItem());
    }

    /**
     * The card of the tab in view, shared by the share action.
     */
    public void setShareBitmap(Bitmap bitmap) {
        shareBitmap = bitmap;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_results, menu);
        menu.findItem(R.id.action_share).setVisible(shareBitmap != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            AnalyticsHelper.logShare("Menu");
            startActivity(createShareIntent(shareBitmap));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
