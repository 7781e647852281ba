/*
 * Dialog pinned to the top of the window at full width that lists photo groups, one row per map
 * key with its photo count and its first photo's path. setData refills mListData, and the adapter
 * built in onCreate holds that same list, so data can be given before or after the dialog is
 * shown. The adapter is notified only once it exists. Tapping a row dismisses the dialog and
 * passes the row's type string to IAlbumTypeSelect. Tapping the root view only dismisses.
 */
package com.valvavia.fmspeed.Control;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valvavia.fmspeed.Adapter.AlbumListAdapter;
import com.valvavia.fmspeed.Adapter.AlbumTypeListAdapter;
import com.valvavia.fmspeed.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumTypeDialog extends Dialog
{
    /**
     * Receives the chosen group key; it may be null, and then a row tap only dismisses the dialog.
     */
    IAlbumTypeSelect mIAlbumTypeSelect;

    public interface IAlbumTypeSelect
    {
        void onAlbumTypeSelect(String type);
    }

    @BindView(R.id.album_type_list)
    RecyclerView mRecycleView;

    @BindView(R.id.root_view)
    View mRootView;

    AlbumTypeListAdapter mAdapter;
    List<AlbumTypeListAdapter.AlbumTypeItem> mListData = new ArrayList<>();

    /**
     * The themeResId argument is ignored: the AskDialog style is applied and no selection callback
     * is set.
     */
    public AlbumTypeDialog(Context context, int themeResId)
    {
        super(context, R.style.AskDialog);
    }

    public AlbumTypeDialog(Context context, IAlbumTypeSelect albumSelect)
    {
        super(context, R.style.AskDialog);
        mIAlbumTypeSelect = albumSelect;
    }

    protected AlbumTypeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }

    public void setData(HashMap<String, List<AlbumListAdapter.PhotoData>> listHashMap)
    {
        mListData.clear();

        // HashMap iteration order is unspecified, so the row order follows the map's internal
        // order, not the order the groups were added.
        for (Map.Entry<String, List<AlbumListAdapter.PhotoData>> entry : listHashMap.entrySet())
        {
            AlbumTypeListAdapter.AlbumTypeItem item = new AlbumTypeListAdapter.AlbumTypeItem();
            item.text = entry.getKey();
            item.count = entry.getValue().size();

            // An empty group gives count 0 and leaves _path unset, which avoids calling get(0) on
            // an empty list.
            if (item.count > 0)
                item._path = entry.getValue().get(0)._path;

            mListData.add(item);
        }
        // Before onCreate the adapter is null; onCreate then builds it over the list that was
        // already filled here.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.album_dialog);

        // The bind must come after setContentView so the bound ids already exist in the window.
        ButterKnife.bind(this);

        getWindow().setGravity(Gravity.TOP);

        // 设置背景色，透明
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));

        // Full width with wrap-content height; together with the top gravity this anchors the list
        // under the top edge.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        mAdapter = new AlbumTypeListAdapter(getContext(), mListData, new AlbumTypeListAdapter.IItemClick()
        {
            @Override
            public void onItemClick(String type)
            {
                // The dialog closes before the callback runs, so the callback may open other UI.
                if (isShowing())
                    dismiss();

                if (mIAlbumTypeSelect != null)
                    mIAlbumTypeSelect.onAlbumTypeSelect(type);
            }
        });

        LinearLayoutManager linearLayout = new LinearLayoutManager(getContext());
        mRecycleView.setLayoutManager(linearLayout);
        mRecycleView.setAdapter(mAdapter);

        // A tap on the root view closes the dialog without calling the selection callback.
        mRootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (isShowing())
                    dismiss();
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }
}
