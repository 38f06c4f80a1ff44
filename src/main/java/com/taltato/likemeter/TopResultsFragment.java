/*
 * Page that shows one featured profile above a ranked list of top users, loaded from the web API
 * in two chained background requests. When the view is created it sets needsReload, and the next
 * onResume (or any swipe-to-refresh) binds the current featured item and starts FeaturedTask. That
 * task keeps the first featured result and, if the fragment is visible, rebinds it and starts
 * TopResultsTask, which fills the header, the adapter and the empty view. The list type comes from
 * the "type" argument set by newInstance. onDestroyView cancels unfinished tasks and drops every
 * view reference, so callbacks check isCancelled, isAdded or isVisible before touching views.
 */
package com.taltato.likemeter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltato.likemeter.adapter.TopUserClickListener;
import com.taltato.likemeter.adapter.TopUsersAdapter;
import com.taltato.likemeter.api.ApiFactory;
import com.taltato.likemeter.api.model.FeaturedItem;
import com.taltato.likemeter.api.model.ListResponse;
import com.taltato.likemeter.api.model.TopUser;
import com.taltato.likemeter.utils.ImageLoaderHelper;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;

/**
 * Receives row taps from TopUsersAdapter, which is constructed with this fragment as its listener.
 */
public class TopResultsFragment extends Fragment implements TopUserClickListener {

    /**
     * Last featured item received. It is kept across refreshes and only replaced when a fetch
     * returns a non-empty list.
     */
    private FeaturedItem featured = null;

    private TopUsersAdapter userAdapter;
    private View emptyView;

    private LinearLayout featuredContainer;
    private ImageView featuredPicture;
    private TextView featuredUsername, featuredFullName, featuredViewsCount;
    private Button becomeFeaturedButton;
    private View featuredUserView;

    private SwipeRefreshLayout refreshLayout;
    private NestedScrollView scrollView;

    /**
     * Kept so onDestroyView can cancel a request that is still running.
     */
    private TopResultsTask topTask;
    private FeaturedTask featuredTask;

    /**
     * Makes loading run once per created view rather than on every resume.
     */
    private boolean needsReload = false;
    private TextView headerTitle;

    public TopResultsFragment() {
    }

    /**
     * The type is read back by loadTop with a default of 0: 0 selects getTopActual and any other
     * value selects getTopLatest.
     */
    public static TopResultsFragment newInstance(int type) {
        TopResultsFragment fragment = new TopResultsFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.top_results_page, container, false);
        featuredContainer = (LinearLayout) v.findViewById(R.id.container_featured);
        featuredUserView = v.findViewById(R.id.featured_user_view);
        featuredPicture = (ImageView)v.findViewById(R.id.featured_profile_picture);
        featuredUsername = (TextView)v.findViewById(R.id.featured_username);
        featuredFullName = (TextView)v.findViewById(R.id.featured_full_name);
        featuredViewsCount = (TextView)v.findViewById(R.id.featured_views_count);
        becomeFeaturedButton = (Button) v.findViewById(R.id.btn_become_featured);
        headerTitle = (TextView)v.findViewById(R.id.header_top_results);
        return v;
    }

    /**
     * Called both before and after each featured fetch. The container is shown only when an item
     * with a user is present; otherwise it is hidden.
     */
    private void bindFeatured(){
        if (featured != null && featured.user != null) {
            featuredContainer.setVisibility(View.VISIBLE);
            featuredUsername.setText(featured.user.username);
            featuredFullName.setText(featured.user.full_name);
            // The count is grouped for the default locale and followed by the views string; for
            // example, 12345 gives "12,345" under an English locale.
            featuredViewsCount.setText(String.format(Locale.getDefault(), "%s %s", NumberFormat.getInstance().format(featured.views_count), getString(R.string.views)));

            if (featured.user.profile_picture != null) {
                ImageLoaderHelper.displayImage(featuredPicture, featured.user.profile_picture, R.mipmap.avatar_placeholder);
            } else {
                featuredPicture.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.mipmap.avatar_placeholder));
            }

            // The listener reads the featured field when clicked, so it opens whichever item is
            // current at that moment, using the same request code 557 as onUserClick.
            featuredUserView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ProfileActivity.class);
                    intent.putExtra("username", featured.user.username);
                    // getActivity() is null once the fragment is detached, so the launch is
                    // skipped then.
                    if (getActivity() != null)
                        getActivity().startActivityForResult(intent, 557);
                }
            });

            // The host must be a MainActivity for this cast. The button is offered only after its
            // controller reports setup done.
            MainActivity activity = (MainActivity) this.getActivity();
            if (activity != null && activity.getController().getSetupDone()) {
                becomeFeaturedButton.setVisibility(View.VISIBLE);
                becomeFeaturedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            activity.featureProfile();
                        }
                    }
                });
            } else {
                becomeFeaturedButton.setVisibility(View.GONE);
            }
        } else {
            featuredContainer.setVisibility(View.GONE);
        }
    }

    /**
     * cancel(true) also makes isCancelled true, so a task that finishes later returns early in
     * onPostExecute instead of using the fields nulled below.
     */
    @Override
    public void onDestroyView() {
        if(topTask != null) {
            if(topTask.getStatus() != AsyncTask.Status.FINISHED){
                topTask.cancel(true);
            }
            topTask = null;
        }
        if(featuredTask != null){
            if(featuredTask.getStatus() != AsyncTask.Status.FINISHED){
                featuredTask.cancel(true);
            }
            featuredTask = null;
        }
        headerTitle = null;
        becomeFeaturedButton = null;
        featuredViewsCount = null;
        featuredFullName = null;
        featuredUsername = null;
        featuredPicture = null;
        scrollView = null;
        emptyView = null;
        refreshLayout = null;
        userAdapter = null;
        featuredUserView = null;
        featuredContainer = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before loading so a later resume without a new view does not start another
        // request pair.
        if (needsReload){
            needsReload = false;
            bindFeatured();
            loadFeatured();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Consumed in onResume, which triggers the first load for this view.
        needsReload = true;
        scrollView = (NestedScrollView) view.findViewById(R.id.top_results_page_scrollview);
        scrollView.setSmoothScrollingEnabled(true);
        emptyView = view.findViewById(R.id.list_empty);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.list_refresh_layout);
        RecyclerView listView = (RecyclerView)view.findViewById(R.id.list_view);

        userAdapter = new TopUsersAdapter(this);
        listView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        listView.setAdapter(userAdapter);
        // Nested scrolling is off so the list scrolls with the surrounding NestedScrollView. The
        // list also does not take focus.
        listView.setNestedScrollingEnabled(false);
        listView.setFocusable(false);
        // Stays hidden until a top-results response decides whether the list is empty.
        emptyView.setVisibility(View.GONE);

        // A refresh runs the same featured-then-top chain; the spinner is stopped only in
        // TopResultsTask.onPostExecute.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                bindFeatured();
                loadFeatured();
            }
        });

        refreshLayout.setColorSchemeResources(R.color.colorSecondary);
    }

    private void loadFeatured(){
        featuredTask = new FeaturedTask();
        featuredTask.execute();
    }

    /**
     * getArguments() is non-null only when the fragment was created through newInstance.
     */
    private void loadTop(){
        int type = getArguments().getInt("type", 0);
        topTask = new TopResultsTask(type);
        topTask.execute();
    }

    @Override
    public void onUserClick(TopUser user) {
        Intent intent = new Intent(getContext(), ProfileActivity.class);
        intent.putExtra("username", user.user.username);
        getActivity().startActivityForResult(intent, 557);
    }

    /**
     * Holds its type at construction, so each request uses the type read when loadTop ran.
     */
    protected class TopResultsTask extends AsyncTask<Void, Void, ListResponse<TopUser>> {
        private final int type;

        public TopResultsTask(int type){
            this.type = type;
        }

        /**
         * Runs the Retrofit call synchronously on the background thread. It returns null on
         * IOException, and body() is also null for an unsuccessful HTTP response.
         */
        protected ListResponse<TopUser> fetchTop(Void... voids){
            try {

                Call<ListResponse<TopUser>> call;
                if (type == 0) {
                    call = ApiFactory.getApiService().getTopActual();
                } else {
                    call = ApiFactory.getApiService().getTopLatest();
                }
                return call.execute().body();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected ListResponse<TopUser> doInBackground(Void... voids) {
            return fetchTop(voids);
        }

        @Override
        protected void onPostExecute(ListResponse<TopUser> response) {
            super.onPostExecute(response);

            // Make sure we are still present.
            if (isCancelled()) return;

            // A null response is treated the same as an empty result list.
            ArrayList<TopUser> topResults = response != null ? response.results : null;
            // The header is updated from meta.title whenever a response arrives and the view still
            // exists, separately from the isAdded check below.
            if (response != null && response.meta != null && headerTitle != null){
                headerTitle.setText(response.meta.title);
            }
            if (isAdded()) {
                refreshLayout.setRefreshing(false);
                // An empty list is set rather than leaving old rows, so stale results disappear
                // when a refresh returns nothing.
                if (topResults == null || topResults.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    userAdapter.setUsers(new ArrayList<TopUser>());
                    userAdapter.notifyDataSetChanged();
                } else {
                    emptyView.setVisibility(View.GONE);
                    userAdapter.setUsers(topResults);
                    userAdapter.notifyDataSetChanged();
                    // Jumps back to the top so the new ranking is seen from its first entry.
                    scrollView.scrollTo(0, 0);
                }
            }
        }
    }

    /**
     * Its completion is what starts the top-results request, so the two requests never run in
     * parallel within one chain.
     */
    protected class FeaturedTask extends AsyncTask<Void, Void, List<FeaturedItem>> {

        /**
         * Returns null on IOException or a missing body. An empty list is passed through
         * unchanged.
         */
        protected List<FeaturedItem> fetchFeatured(Void... voids){
            try {
                Call<ListResponse<FeaturedItem>> call = ApiFactory.getApiService().getFeaturedProfiles();
                ListResponse<FeaturedItem> featuredResponse = call.execute().body();
                if (featuredResponse != null) {
                    return featuredResponse.results;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected List<FeaturedItem> doInBackground(Void... voids) {
            return fetchFeatured(voids);
        }

        @Override
        protected void onPostExecute(List<FeaturedItem> featuredUsers) {
            super.onPostExecute(featuredUsers);
            // Make sure we are still present.
            if (isCancelled()) return;

            // A null or empty result leaves the previous featured item in place.
            if (featuredUsers != null && featuredUsers.size() > 0) {
                //only the first featured user is shown
                featured = featuredUsers.get(0);
            }
            // The top list is loaded only from here. If the fragment is not visible when this
            // finishes, neither the featured view nor the list is updated.
            if (isVisible()) {
                bindFeatured();
                loadTop();
            }
        }
    }
}
