/*
 * Horizontal list adapter for category tabs that stays in step with a ViewPager. Each Category's
 * active flag picks between the selected and the unselected row layout. Tapping a title moves the
 * pager, makes that category the only active one and then rebinds every row.
 */
package kz.soltavik.app.paybay.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

import kz.soltavik.app.paybay.R;
import kz.soltavik.app.paybay.fragments.ProductsFragment;
import kz.soltavik.app.paybay.models.Category;
import kz.soltavik.app.paybay.network.NetworkUtil;

public class RecyclerViewHorizontalAdapter extends RecyclerView.Adapter<RecyclerViewHorizontalAdapter.ViewHolder> {

    /**
     * Shared with the caller; click handling changes the active flags of these Category objects in
     * place.
     */
    private List<Category> mTabs;
    private Context mContext;
    private Fragment mProductsFragment;
    private ViewPager vPager;
    private int clickedItem = -1;

    /**
     * Inactive categories use TAB_INACTIVE (custom_tab); active ones use TAB_ACTIVE
     * (custom_tab_selected).
     */
    public static final int TAB_INACTIVE = 1;
    public static final int TAB_ACTIVE = 0;

    @Override
    public int getItemViewType(int position) {
        return (!mTabs.get(position).isActive()) ? TAB_INACTIVE : TAB_ACTIVE;
    }

    public RecyclerViewHorizontalAdapter(Context pContext, List<Category> pTabs, ViewPager vp, ProductsFragment
            productsFragment) {
        this.mContext = pContext;
        this.vPager = vp;
        this.mTabs = pTabs;
        this.mProductsFragment = productsFragment;
    }

    @Override
    public RecyclerViewHorizontalAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns only TAB_INACTIVE or TAB_ACTIVE, which are the two cases handled
        // here.
        switch (viewType) {
            case TAB_INACTIVE:
                return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.custom_tab, parent, false));
            case TAB_ACTIVE:
                return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.custom_tab_selected, parent, false));
            default:
                throw new RuntimeException("The type has to be ONE or TWO");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final Category tab = mTabs.get(position);

        holder.title.setText(tab.getName());
        // A category without an image path gets a bundled drawable; otherwise the path is appended
        // to the server base URL. Both images are resized to 90 by 40 pixels.
        if (tab.getImg() == null) {
            Picasso
                    .get()
                    .load(R.drawable.cleaning_back)
                    .resize(90, 40)
                    .into(holder.backImg);
        } else {
            Picasso
                    .get()
                    .load(NetworkUtil.getBaseUrl() + tab.getImg())
                    .resize(90, 40)
                    .into(holder.backImg);
        }

        holder.title.setOnClickListener(v -> {
            // Pager pages are one ahead of list positions, so tapping the tab at position 2 shows
            // page 3.
            vPager.setCurrentItem(position + 1);

            setFalseToOthers();
            mTabs.get(position).setActive(true);
            // Rebinding every row lets getItemViewType move each row to the layout that matches
            // its new flag, and each bind sets a new listener with that row's current position.
            notifyDataSetChanged();
        });

    }

    /**
     * Clears every active flag so that, once the click sets one, exactly one category is active.
     */
    private void setFalseToOthers() {
        for (int i = 0; i < mTabs.size(); i++)
            mTabs.get(i).setActive(false);
    }

    @Override
    public int getItemCount() {
        return mTabs.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public RoundedImageView backImg;
        public RoundedImageView backImg1;
        public ConstraintLayout mLayout;

        /**
         * Both row layouts are inflated into this holder; findViewById leaves a field null when a
         * layout lacks its id.
         */
        public ViewHolder(View mView) {
            super(mView);

            title = mView.findViewById(R.id.tab_title);
            backImg = mView.findViewById(R.id.tab_img);
            backImg1 = mView.findViewById(R.id.tab_imgg);
            mLayout = mView.findViewById(R.id.tab_back);

        }
    }
}
