/*
 * Lists album buckets, each row showing a cover thumbnail, the bucket's name and its photo count
 * in brackets. The rows come from a list of AlbumTypeItem values passed in at construction.
 * Tapping a row passes the row's displayed name to the IItemClick callback, which the caller uses
 * to act on that bucket.
 */
package com.valvavia.fmspeed.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valvavia.fmspeed.R;

import java.util.List;

public class AlbumTypeListAdapter extends RecyclerView.Adapter<AlbumTypeListAdapter.AlbumTypeListHolder> {
    private Context context;
    private IItemClick iIconClick;
    private int mSelectPos = 0;

    private List<AlbumTypeItem> listData;

    public AlbumTypeListAdapter(Context ctx, List<AlbumTypeItem> listdata, IItemClick callback) {

        context = ctx;
        iIconClick = callback;
        listData = listdata;
    }

    @Override
    public AlbumTypeListHolder onCreateViewHolder(ViewGroup parent, int viewtype) {
        View view = LayoutInflater.from(context).inflate(R.layout.album_type_list_item, parent, false);
        AlbumTypeListHolder holder = new AlbumTypeListHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(AlbumTypeListHolder holder, int position) {
        // Positions past the end of the list and null entries are skipped, which leaves a recycled
        // row showing whatever it was last bound to.
        if (position < listData.size()) {
            AlbumTypeItem data = listData.get(position);
            if (data != null) {
                holder.setData(data);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        if (listData == null) return 0;
        return listData.size();
    }

    /**
     * Callback for row taps; it receives the bucket's label, not its position.
     */
    public static interface IItemClick {
        void onItemClick(String bucket);
    }

    class AlbumTypeListHolder extends RecyclerView.ViewHolder {
        ImageView item_icon;
        TextView item_text;
        TextView item_text_count;
        View album_type_list_item;

        public AlbumTypeListHolder(View itemView) {
            super(itemView);
            item_icon = itemView.findViewById(R.id.item_icon);
            item_text = itemView.findViewById(R.id.item_text);
            item_text_count = itemView.findViewById(R.id.item_text_count);
            album_type_list_item = itemView.findViewById(R.id.album_type_list_item);
            album_type_list_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (iIconClick != null) {
                        // The label is read back from the TextView, so the callback gets data.text
                        // exactly as it was set. A receiver that looks buckets up by name relies
                        // on that text matching its key.
                        iIconClick.onItemClick(item_text.getText().toString());
                    }
                }
            });
        }

        public void setData(AlbumTypeItem data) {
            Glide.with(context)
                    .load(data._path)
                    .thumbnail(0.1f)
                    .into(item_icon);

            item_text.setText(data.text);
            // A count of 12 displays as "(12)".
            item_text_count.setText(String.format("(%d)", data.count));
        }
    }

    /**
     * Row data: text is the bucket label, _path is the image used as the cover, and count is the
     * number shown beside the label.
     */
    public static class AlbumTypeItem {
        public String text;
        public String _path;
        public int count;
    }
}
