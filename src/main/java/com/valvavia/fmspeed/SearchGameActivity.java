/*
 * Shows a game search screen made of a search box, a panel of past keywords and a game list
 * fragment filtered by the entered key. Text submitted through the search box goes to doSearch,
 * which records the key in HistoryKeyManager, redraws the history panel and sets the filter on the
 * fragment's adapter. Whether the adapter is empty then decides which of the no-game, result and
 * initial panels is visible. Permission results are passed to EasyPermissions, and a granted
 * storage request posts a refresh OPGame event.
 */
package com.valvavia.fmspeed;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valvavia.fmspeed.Control.AskDialog;
import com.valvavia.fmspeed.Control.NoGamePannel;
import com.valvavia.fmspeed.Control.SearchEdit;
import com.valvavia.fmspeed.Control.WrapContentControl;
import com.valvavia.fmspeed.DataFragment.AllGameListFragment;
import com.valvavia.fmspeed.EventBusData.OPGame;
import com.valvavia.fmspeed.Manager.HistoryKeyManager;
import com.valvavia.fmspeed.Manager.ReportManager;
import com.valvavia.fmspeed.util.Utils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;

public class SearchGameActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    @BindView(R.id.text_edit)
    SearchEdit mEditView;
    @BindView(R.id.no_game_pannel)
    NoGamePannel mNoGamePannel;


    /**
     * Found by fragment id in onCreate rather than bound by ButterKnife; its adapter holds the
     * filter key and decides which panels show.
     */
    AllGameListFragment mSearchView;

    @BindView(R.id.result_pannel)
    View mResultPannel;

    @BindView(R.id.init_pannel)
    View mInitPannel;

    @BindView(R.id.clear_history_key)
    View mClearHistoryKey;

    @BindView(R.id.history_pannel)
    WrapContentControl mHistoryPannel;

    /**
     * Created on the first clear-history click that finds history to clear, then reused, so its
     * text and positive listener are set only once.
     */
    AskDialog mAskDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_game);
        ButterKnife.bind(this);
        // Stays empty unless the launching intent carries a "keywords" extra, and an empty value
        // leaves the search box untouched.
        String keywords = "";
        mSearchView= (AllGameListFragment)getSupportFragmentManager().findFragmentById(R.id.search_view);
        Intent intent=getIntent();
        if(null!=intent&&intent.hasExtra("keywords")){
            keywords=intent.getStringExtra("keywords");
        }
        mClearHistoryKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no history there is nothing to clear, so a short toast saying the history
                // is empty replaces the confirm dialog.
                if(HistoryKeyManager.getIns().getData().isEmpty()){
                    Toast.makeText(SearchGameActivity.this,"历史记录为空",Toast.LENGTH_SHORT).show();
                    return;
                }else{
                    if(mAskDialog==null) {
                        mAskDialog = new AskDialog(SearchGameActivity.this);
                        mAskDialog.setCanceledOnTouchOutside(true);
                        mAskDialog.setMessage("是否清空搜索历史记录");
                        mAskDialog.setPositiveText("确定");
                        mAskDialog.setNegativeText("取消");
                        mAskDialog.setPositiveClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clearing alone does not redraw the panel; the update after it
                                // shows the now-empty list.
                                HistoryKeyManager.getIns().clear();
                                mHistoryPannel.update(HistoryKeyManager.getIns().getData());
                            }
                        });
                    }
                    mAskDialog.show();
                }
            }
        });
        mHistoryPannel.update(HistoryKeyManager.getIns().getData());
        mHistoryPannel.setWrapItemClickListner(new WrapContentControl.IWarpItemClick() {
            @Override
            public void onWarpItemClick(String content) {
                // Puts the chosen history keyword into the search box; whether that starts a
                // search depends on SearchEdit.
                mEditView.setText(content);
            }
        });
        mEditView.setSearchListener(new SearchEdit.ISearch() {
            @Override
            public void onSearch(String text) {
                doSearch(text);
            }
        });
        // Starts with an empty filter key, and the no-game panel shows only if that unfiltered
        // list is empty.
        mSearchView.getAdapter().setFilterKey("");
        mSearchView.getAdapter().getItemCount();
        mNoGamePannel.setVisibility(mSearchView.getAdapter().isEmpty()?View.VISIBLE:View.GONE);
        if(!TextUtils.isEmpty(keywords)){
            mEditView.setText(keywords);
        }
        // When MainActivity.MAIN_IS_OK is false the screen closes right after setup.
        if (!MainActivity.MAIN_IS_OK) {
            finish();
        }

    }
    /**
     * Hides the keyboard first in every case. An empty key resets to the initial panel with no
     * report, no history entry and no filtering. A non-empty key such as "abc" is reported, added
     * to history, shown in the history panel and applied as the adapter filter; if nothing
     * matches, the no-game panel shows and the result panel hides, otherwise the reverse, and the
     * initial panel hides either way.
     */
    private void doSearch(String key){
        Utils.hideSoftKeyboard(SearchGameActivity.this, mEditView);
        if(TextUtils.isEmpty(key)){
            mNoGamePannel.setVisibility(View.GONE);
            mResultPannel.setVisibility(View.GONE);
            mInitPannel.setVisibility(View.VISIBLE);
            return;
        }
        ReportManager.reportSearchData(SearchGameActivity.this,mEditView,key);
        HistoryKeyManager.getIns().addKey(key);
        mHistoryPannel.update(HistoryKeyManager.getIns().getData());
        mSearchView.getAdapter().setFilterKey(key);
        mSearchView.getAdapter().getItemCount();
        mNoGamePannel.setVisibility(mSearchView.getAdapter().isEmpty()?View.VISIBLE:View.GONE);
        mInitPannel.setVisibility(View.GONE);
        mResultPannel.setVisibility(mSearchView.getAdapter().isEmpty()?View.GONE:View.VISIBLE);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the system result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    @OnClick({R.id.text_cancel})
    public void onClick(View v){
        // Cancel hides the keyboard and then closes the screen.
        if(v.getId()==R.id.text_cancel){
            Utils.hideSoftKeyboard(SearchGameActivity.this, v);
            finish();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only the storage request code is acted on; the refresh event carries 0 and an empty
        // string as its other values.
        if (requestCode == MainActivity.RW_PERMISSION_CODE) {
            // Work with storage
            EventBus.getDefault().post(new OPGame(SearchGameActivity.this,0,"",OPGame.OpGameType.OPGAME_TYPE_REFRESH));
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (requestCode == MainActivity.RW_PERMISSION_CODE) {
            // A denied storage request shows a toast asking the user to turn on read/write
            // permission.
            Toast.makeText(this,"用户授权失败,请打开用户读写权限",Toast.LENGTH_SHORT).show();
        }
    }
}
