/*
 * Shows the six feedback categories as a single-choice list of checkboxes. The chosen index is
 * shared by all holders; a tap sets it and redraws every row, so the tick and text colour follow
 * it. getTag returns the chosen category text.
 */
package com.valvavia.fmspeed.Adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valvavia.fmspeed.R;

import java.util.ArrayList;
import java.util.List;

public class TagListAdapter extends RecyclerView.Adapter<TagListAdapter.TagListHolder> {

    private Context context;
    private int select_pos = 0;
    /**
     * Filled once by an anonymous subclass initializer; the order of the adds fixes each
     * category's position.
     */
    private List<String> listData = new ArrayList<String>(){{
        add("游戏加速");
        add("程序错误");
        add("反馈建议");
        add("游戏推荐");
        add("举报");
        add("其他问题");
    }};

    public TagListAdapter(Context ctx) {
        context = ctx;

    }

    @NonNull
    @Override
    public TagListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.tag_list_item, parent, false);
        return new TagListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TagListHolder holder, int position) {

        holder.setPos(position);
    }

    @Override
    public int getItemCount() {
        if(null == listData)return 0;
        return listData.size();
    }

    /**
     * Because select_pos starts at 0, the first category is returned if the user never taps.
     */
    public String getTag() {
        return listData.get(select_pos);
    }

    class TagListHolder extends RecyclerView.ViewHolder {
        private  CheckBox check;
        private int pos = 0;
        public TagListHolder(View view) {
            super(view);
            check = view.findViewById(R.id.check);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a checkbox toggles it on its own; the final state of every row comes
                    // from setPos after the full refresh. Tapping the already chosen tag re-checks
                    // it at once, so a selection cannot be cleared.
                    int old_pos = select_pos;
                    select_pos = pos;
                    if(select_pos != old_pos) {
                        check.setChecked(!check.isChecked());
                        notifyDataSetChanged();
                    }
                    else {
                        check.setChecked(true);
                        notifyDataSetChanged();
                    }

                }
            });
        }
        public void setPos(int nPos) {
            pos = nPos;
            String strTitle = listData.get(nPos);
            if(TextUtils.isEmpty(strTitle)) {
                check.setText("");
            }
            else {
                check.setText(strTitle);
            }
            // Tick and text colour both come from select_pos, so a recycled holder takes its row's
            // current state.
            check.setChecked(nPos == select_pos);
            check.setTextColor((nPos == select_pos) ? context.getResources().getColor(R.color.dark)
                    : context.getResources().getColor(R.color.white_gray));
        }
    }
}
