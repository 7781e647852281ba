/*
 * Lists purchasable time packages as a single-choice list, with the selected row drawn in a
 * separate colour scheme. The shared mSelectPos drives styling. getItemCount resets it to the
 * first item the first time data is present, or when it points past the end, and reports that
 * through the callback with a null view, so the caller gets a selection without a tap. setPos
 * fills in the name, price, per-hour price, validity days and bonus-hour badge.
 */
package com.valvavia.fmspeed.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valvavia.fmspeed.R;

import java.text.DecimalFormat;
import java.util.List;

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductListHolder> {

    private Context context;
    private List<ProductItem> listData;
    private boolean mbFirstData = true;
    private int mSelectPos = 0;
    private IItemClick iIconClick;
    /**
     * priceInfo is shown as text and also parsed as a number for the per-hour price; zsMinute is
     * bonus time in minutes, shown as whole hours.
     */
    public static class ProductItem {
        public long id;
        public long bizId;
        public String productName;
        public String priceInfo;
        public long produceHour;
        public long invalidTime;
        public long zsMinute;
        public boolean isLimit = false;
    }
    public ProductListAdapter(Context ctx, List<ProductItem> data, IItemClick iClick) {
        context = ctx;
        iIconClick = iClick;
        listData = data;
    }

    public interface IItemClick {
        void onClick(View view, int pos);
    }

    /**
     * Returns -1 for an empty list so callers can tell that nothing is selectable.
     */
    public int getSelectPos() {
        return listData.isEmpty() ? -1 : mSelectPos;

    }

    @NonNull
    @Override
    public ProductListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.product_list_item, parent, false);
        return new ProductListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductListHolder holder, int position) {
        if(position < listData.size()) {
            ProductItem item =  listData.get(position);
            if(null != item) {
                holder.setPos(position, item);
            }
        }
    }
    /**
     * RecyclerView calls this often during layout, so the reset and callback can run mid-layout,
     * but only when the condition holds. If the list shrinks from 5 items to 2 with mSelectPos 3,
     * it resets to 0 and calls onClick(null, 0).
     */
    @Override
    public int getItemCount() {
        if(null == listData)return 0;
        if(listData.size() > 0) {
            // 首次有数据或选中位置越界时，默认选中第一项
            if(mbFirstData || listData.size() <= mSelectPos ) {
                mSelectPos = 0;
                mbFirstData = false;
                if(null != iIconClick) {
                    iIconClick.onClick(null, mSelectPos);
                }
            }
        }

        return listData.size();
    }



    class ProductListHolder extends RecyclerView.ViewHolder {

        private int                       pos;
        private boolean           mSelected = false;
        private View                       mProduceItemView;
        private View                       mSepline;
        private TextView                mProduceNameView;
        private TextView mProducePrice;
        private TextView mProducePriceFlag;
        private TextView mProduceHourPrice;
        private TextView                mValidityTime;
        private View  mLimitFlag;
        private TextView                mZShour;

        public ProductListHolder(View view) {
            super(view);
            mProduceItemView = view.findViewById(R.id.produce_item);
            mSepline = view.findViewById(R.id.sep_line);
            mProduceNameView = view.findViewById(R.id.produce_name);
            mProducePrice = view.findViewById(R.id.produce_price);
            mProducePriceFlag = view.findViewById(R.id.produce_price_flag);
            mProduceHourPrice = view.findViewById(R.id.produce_hour_price);
            mValidityTime = view.findViewById(R.id.validity_time);
            mLimitFlag = view.findViewById(R.id.limit_flag);
            mZShour = view.findViewById(R.id.zs_hour);


            mProduceItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The caller is told before the redraw, and getSelectPos already returns the
                    // new position.
                    mSelectPos = pos;
                    if(null != iIconClick) {
                        iIconClick.onClick(v,pos);
                    }
                    notifyDataSetChanged();
                }
            });

        }

        public void setPos(int nPos, ProductItem item) {
            pos = nPos;
            // Each row compares its own position with the shared selection; price colours are the
            // same in both states.
            mSelected = (nPos == mSelectPos);
            mProduceNameView.setTextColor(mSelected ? Color.rgb(0,0,0) : Color.rgb(133,136,142));
            mProducePrice.setTextColor(mSelected ? Color.rgb(250,80,34) : Color.rgb(250,80,34));
            mProducePriceFlag.setTextColor(mSelected ? Color.rgb(250,80,34) : Color.rgb(250,80,34));
            mProduceHourPrice.setTextColor(mSelected ? Color.rgb(255,255,255) : Color.rgb(254,124,86));
            mProduceHourPrice.setBackgroundResource(mSelected ? R.drawable.shape_hour_rounder : R.drawable.shape_hour_rounder2);
            mSepline.setBackgroundColor(Color.parseColor(mSelected ? "#b7976c" : "#efd4ad"));
            mValidityTime.setTextColor(Color.parseColor(mSelected ? "#927244" : "#999999"));
            mProduceItemView.setBackgroundResource(mSelected ? R.drawable.select_product : R.drawable.shape_product_normal);

            mProduceNameView.setText(item.productName);
            mProducePrice.setText(item.priceInfo);
            if(item.produceHour > 0) {
                // priceInfo must parse as a number. The divisor adds whole bonus hours only,
                // because zsMinute / 60 is long division. Price 30 with 10 hours and 120 bonus
                // minutes gives 30 / 12 = 2.5, shown as "2.500".
                Double hourPirce = Double.valueOf(item.priceInfo)/(item.produceHour + item.zsMinute / 60);
                DecimalFormat hourPriceFormat = new DecimalFormat("0.000");
                mProduceHourPrice.setText(String.format("折合￥%s/小时",hourPriceFormat.format(hourPirce)));
            }
            else {
                // A package with no hours gets a placeholder instead of a division.
                mProduceHourPrice.setText(String.format("折合￥%s/小时","--"));
            }
            mValidityTime.setText(String.format("时长有效期%d天",item.invalidTime));
            // Bonus under an hour rounds down to 0 and hides the badge; 59 minutes gives 0, and
            // 150 gives "2".
            long zsHour = item.zsMinute / 60;
            mZShour.setText(String.format("送%d小时",zsHour));
            mZShour.setVisibility((zsHour > 0)? View.VISIBLE:View.INVISIBLE);
            mLimitFlag.setVisibility(item.isLimit ? View.VISIBLE:View.INVISIBLE);
        }
    }
}
