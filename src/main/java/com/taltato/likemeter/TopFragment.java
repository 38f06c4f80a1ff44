/*
 * Hosts the top-results screen: a ViewPager with two TopResultsFragment pages, created with
 * indexes 0 and 1 and titled from string resources, linked to a TabLayout. The pages live in the
 * child fragment manager, and each resume records the screen in analytics.
 */
package com.taltato.likemeter;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltato.likemeter.adapter.TabPagerAdapter;
import com.taltato.likemeter.utils.AnalyticsHelper;

public class TopFragment extends Fragment {


    private void setupTabs(ViewPager pager){
        // The child fragment manager nests the pages in this fragment's lifecycle.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        adapter.addTab(TopResultsFragment.newInstance(0), getString(R.string.top_tab_best));
        adapter.addTab(TopResultsFragment.newInstance(1), getString(R.string.top_tab_last));

        pager.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_top, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsHelper.setScreen("Top Screen", getActivity(), getClass().getSimpleName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager pager = (ViewPager) view.findViewById(R.id.top_viewpager);
        TabLayout tabs = (TabLayout) view.findViewById(R.id.top_tabs);

        setupTabs(pager);
        pager.setCurrentItem(0);
        // The tabs are built from the pager's adapter, so setupTabs must run before this call.
        tabs.setupWithViewPager(pager);
    }
}
