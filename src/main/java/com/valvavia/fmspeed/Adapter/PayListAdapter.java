/*
 * Shows payment methods as a single-choice list. The chosen index is shared by all holders. A tap
 * stores the holder's position, redraws every row so that only one box is ticked, and then reports
 * the position through IItemClick. The first method starts out selected.
 */
package com.valvavia.fmspeed.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valvavia.fmspeed.R;

import java.util.List;

public class PayListAdapter extends RecyclerView.Adapter<PayListAdapter.PayListHolder> {

    private Context context;
    private List<PayItem> listData;
    private boolean mbFirstData = true;
    /**
     * Starts at 0, so the first row is ticked before any tap; getSelectPos returns this value as
     * is.
     */
    private int mSelectPos = 0;
    private IItemClick iIconClick;

    public interface IItemClick {
        void onClick(int pos);
    }
    public static class PayItem {
        public int payWayId;
        public int payIconRes;
        public String payText;
        public boolean recommend = false;
    }
    public PayListAdapter(Context ctx, List<PayItem> data, IItemClick iClick) {
        context = ctx;
        iIconClick = iClick;
        listData = data;
    }

    public int getSelectPos() {
        return mSelectPos;
    }
    @NonNull
    @Override
    public PayListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.pay_list_item, parent, false);
        return new PayListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PayListHolder holder, int position) {
        // Positions past the end are ignored, and a null item leaves the holder's views as they
        // were.
        if(position < listData.size()) {
            PayItem item =  listData.get(position);
            if(null != item) {
                holder.setPos(position);
                holder.setData(item);
            }
        }
    }

    @Override
    public int getItemCount() {
        if(null == listData)return 0;
        return listData.size();
    }

    class PayListHolder extends RecyclerView.ViewHolder {
        private int          pos;

        View  pay_item_view;
        CheckBox radio_check;
        ImageView payway_icon_view;
        TextView  payway_text_view;
        TextView  payway_recommend_view;
        public PayListHolder(View view) {
            super(view);
            pay_item_view = view.findViewById(R.id.pay_item);
            radio_check = view.findViewById(R.id.radio_icon);
            payway_icon_view = view.findViewById(R.id.payway_icon);
            payway_text_view = view.findViewById(R.id.payway_text);
            payway_recommend_view = view.findViewById(R.id.payway_recommend);
            pay_item_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selection is stored before the full refresh, so the rebind ticks the new
                    // row and clears the old one.
                    mSelectPos = pos;
                    notifyDataSetChanged();
                    if(null != iIconClick) {
                        iIconClick.onClick(pos);
                    }
                }
            });
        }

        public void setPos(int nPos) {
            pos = nPos;
        }

        public void setData(PayItem item) {
            if(null != item) {
                // The tick comes from the shared selection, not the box's own state, so recycled
                // rows never keep a stale tick.
                radio_check.setChecked(mSelectPos == pos);
                payway_recommend_view.setVisibility(item.recommend ? View.VISIBLE : View.INVISIBLE);
                payway_text_view.setText(item.payText);
                // payIconRes is a drawable resource id set as the view background.
                payway_icon_view.setBackgroundResource(item.payIconRes);
            }
        }
    }
}
