/*
 * Loads banner images from the server into a vertical list and turns a tap on one into a
 * BannerSearchFragment shown on the home tab. onViewCreated starts the request, and the results
 * are appended to the mBanners list that the SlideAdapter also holds. onDestroyView clears the
 * subscription so that late responses are dropped.
 */
package kz.soltavik.app.paybay.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import kz.soltavik.app.paybay.R;
import kz.soltavik.app.paybay.activities.MainActivity;
import kz.soltavik.app.paybay.models.Banner;
import kz.soltavik.app.paybay.models.Response;
import kz.soltavik.app.paybay.network.NetworkUtil;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class BannerFragment extends Fragment {
    private RecyclerView recycler;
    private List<Banner> mBanners;
    private SlideAdapter mAdapter;
    private CompositeSubscription mSubscription;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_banner, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recycler = view.findViewById(R.id.banner_recycler);

        // Created before the adapter and the request, because both work on this same list.
        mBanners = new ArrayList<>();
        mSubscription = new CompositeSubscription();

        mAdapter = new SlideAdapter(getContext(), mBanners);
        recycler.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        recycler.setAdapter(mAdapter);

        // Started only after the adapter is set, because the response handler notifies it.
        getBanners();
    }

    /**
     * The request runs on the IO scheduler, and its result or error arrives on the main thread;
     * any exception while building it is printed.
     */
    private void getBanners() {
        try {
            mSubscription.add(NetworkUtil.getRetrofit()
                    .getBanners()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::handleResponseBanner, this::handleErrorBanner));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends rather than replaces, so each response adds its banners after those already shown; a
     * null list leaves the screen unchanged.
     */
    private void handleResponseBanner(Response response) {
        try {
            if (response.getBannerList() != null) {
                mBanners.addAll(response.getBannerList());
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the network error through MainActivity.showToast. If the fragment is detached, the
     * cast or the resource lookup fails, and that exception is only printed.
     */
    private void handleErrorBanner(Throwable e) {
        try {
            e.printStackTrace();
            ((MainActivity)getActivity()).showToast(getResources().getString(R.string.network_error));
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the pending request so that handleResponseBanner cannot run on an adapter whose
        // view is gone.
        mSubscription.clear();
    }

    public class SlideAdapter extends RecyclerView.Adapter<SlideAdapter.ViewHolder> {


        private Context mContext;
        private List<Banner> mBanners;

        public SlideAdapter(Context context, List<Banner> banners) {
            this.mContext = context;
            this.mBanners = banners;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(mContext)
                    .inflate(R.layout.banner_item, viewGroup, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            final Banner banner = mBanners.get(i);

            // The image path is appended to the server base URL, with no resizing, unlike the
            // category tab images.
            Picasso.get()
                    .load(NetworkUtil.getBaseUrl() + banner.getImg())
                    .into(viewHolder.banner);

            // Pushed to the home tab with addToHistory true. Because it is not a ProductsFragment,
            // MainActivity adds it over the frame with a back-stack entry and removes it from the
            // home stack again, so Back pops it through the FragmentManager.
            viewHolder.banner.setOnClickListener(v -> {
                ((MainActivity) getActivity()).pushFragments(MainActivity.TAB_HOME,
                        BannerSearchFragment.newInstance(banner), true);
            });
        }

        @Override
        public int getItemCount() {
            return mBanners.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private ImageView banner;

            public ViewHolder(View viewItem) {
                super(viewItem);

                banner = viewItem.findViewById(R.id.banner);
            }
        }
    }
}
