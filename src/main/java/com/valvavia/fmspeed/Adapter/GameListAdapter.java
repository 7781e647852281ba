/*
 * RecyclerView adapter that lists game entries from GameDataManager, shows each row's download,
 * unpack, install and speed-up state, and passes row clicks to an
 * ISpeedGameListAdapterEventListener. The constructor keeps a reference to the manager's list for
 * the chosen data type, and getItemCount re-runs filterData on every call, so the visible list
 * (mfilterData) is rebuilt from that shared list and the current filterKey each time RecyclerView
 * asks for the count. onBindViewHolder then reads mfilterData by position and drives the
 * SpeedItemHolder setters. Positions handed to the listener, getItem and getItemIndex are all
 * positions in the filtered list, not in the source list.
 */
package com.valvavia.fmspeed.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.valvavia.fmspeed.Control.NoGamePannel;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.GameDataManager;
import com.valvavia.fmspeed.Manager.GameDataManager.ADItem;
import com.valvavia.fmspeed.Manager.GameDataManager.GameItem;
import com.valvavia.fmspeed.R;
import com.valvavia.fmspeed.RocketApp;
import com.valvavia.fmspeed.SpeedModal.SpeedX;
import com.valvavia.fmspeed.WebActivity;
import com.valvavia.fmspeed.util.PackageTool;
import com.valvavia.fmspeed.util.TimeUtils;
import com.valvavia.fmspeed.util.Utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class GameListAdapter extends RecyclerView.Adapter<GameListAdapter.SpeedItemHolder> {
    /**
     * Callbacks for row actions; every index passed is the row's position in the filtered list as
     * recorded by SpeedItemHolder.setPosition.
     */
    public interface ISpeedGameListAdapterEventListener {
        /**
         * Calls from this adapter always pass false for bboost, both for the play button and for
         * the update or retry panels.
         */
        void OnGamePaly(View v, int index,boolean bboost);
        void OnDelItems(int index);
    }
    /**
     * Bit flags combined into mShowFlags; SHOWFLAGS_ALL is 1 | 2 | 4 = 7, and onBindViewHolder
     * tests the ADS and CLOSE bits with a mask.
     */
    public static int SHOWFLAGS_LABEL = 1;

    public static int SHOWFLAGS_ADS = 1<<1;

    public static int SHOWFLAGS_CLOSE = 1<<2;
    public static int SHOWFLAGS_ALL = SHOWFLAGS_LABEL | SHOWFLAGS_ADS | SHOWFLAGS_CLOSE;
    /**
     * Empty key means no filtering, so mfilterData becomes the same list object as mOrignData.
     */
    private String filterKey = "";
    private int mShowFlags = SHOWFLAGS_ALL;
    /**
     * Reference to GameDataManager's list for the chosen data type, read live on each filter pass
     * rather than copied.
     */
    private List<GameItem> mOrignData = null;
    private List<GameItem> mfilterData = new ArrayList<GameItem>();
    /**
     * Holds one row's views plus per-row sampling state used to turn successive byte counts into a
     * download speed.
     */
    class SpeedItemHolder extends RecyclerView.ViewHolder{
        private GameItem gameItem;
        private int iposition;
        private int game_id = 0;
        /**
         * preDownloadSize and preTime hold the last sample; preTime of 0 means no sample yet,
         * which setSizeInfo treats as the start of a new measurement.
         */
        private long preDownloadSize = 0;
        private long preTime = 0;
        private long speed = 0;
        private ViewGroup game_label_group = null;
        public SpeedItemHolder(@NonNull View itemView) {
            super(itemView);
            game_play = itemView.findViewById(R.id.btn_game_play);
            game_play_text= itemView.findViewById(R.id.btn_game_play_text);
            game_name= itemView.findViewById(R.id.game_name);
            game_icon= itemView.findViewById(R.id.game_icon);
            size_info= itemView.findViewById(R.id.size_info);
            progress_bar= itemView.findViewById(R.id.progress_bar);
            speed_info= itemView.findViewById(R.id.speed_info);
            del_pannel = itemView.findViewById(R.id.del_pannel);
            game_label_group = itemView.findViewById(R.id.game_labels);
            ad_pannel = itemView.findViewById(R.id.ad_pannel);
            nogame_pannel = itemView.findViewById(R.id.no_game_pannel);
            time_limit_free= itemView.findViewById(R.id.time_limit_free);
            download_error = itemView.findViewById(R.id.download_error);
            update_labels_pannel = itemView.findViewById(R.id.update_labels_pannel);
            preDownloadSize = 0;
            preTime = 0;
            speed = 0;
            // Delete and play buttons report iposition, which is refreshed on every bind, so a
            // recycled holder reports its current row.
            del_pannel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(speedGameListAdapterEventListener != null)
                        speedGameListAdapterEventListener.OnDelItems(iposition);
                }
            });

            game_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(speedGameListAdapterEventListener != null)
                        speedGameListAdapterEventListener.OnGamePaly(v,iposition,false);
                }
            });
            // Both the update panel and the error marker share one handler that forces an update
            // rather than a plain play.
            update_labels_pannel.setOnClickListener(onDownloadClickListener);
            download_error.setOnClickListener(onDownloadClickListener);

        }
        /**
         * Reads gameItem, so it relies on onBindViewHolder calling setGameItem before the row can
         * be tapped. While a speed-up is running only a toast is shown; otherwise isForceUpdate is
         * set before the play callback, which on the next bind hides the update panel and changes
         * the play text.
         */
        public View.OnClickListener onDownloadClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(gameItem.isSpeeding()) {
                    Toast.makeText(context,"请停止加速后再更新游戏",Toast.LENGTH_SHORT).show();
                }else
                {
                    gameItem.isForceUpdate = true;
                    if(speedGameListAdapterEventListener != null)
                        speedGameListAdapterEventListener.OnGamePaly(v,iposition,false);

                }
            }
        };
        public void setGameItem(GameItem item){
            gameItem = item;
        }
        private View game_play;
        private TextView game_play_text;
        private TextView game_name;
        private ImageView game_icon;
        private TextView size_info;
        private ProgressBar progress_bar;
        private TextView speed_info;
        private View del_pannel;
        private ViewGroup ad_pannel = null;
        private TextView time_limit_free;
        private View download_error;
        private View update_labels_pannel;
        private NoGamePannel nogame_pannel;
        /**
         * A holder moved to a different position must drop its speed sample, otherwise the first
         * speed shown would be computed from another game's byte count and time.
         */
        public void setPosition(int position){
            if(iposition != position)
            {
                preDownloadSize = 0;
                preTime = 0;
                speed = 0;
            }
            iposition = position;
            // The no-game panel appears only under the last row, and only while a filter key is
            // active and at least one game matches.
            if(!TextUtils.isEmpty(filterKey) && !mfilterData.isEmpty() && position == (mfilterData.size()-1)) {
                nogame_pannel.setVisibility(View.VISIBLE);
            }else
                nogame_pannel.setVisibility(View.GONE);
        }

        public void setGameName(String name ){
            game_name.setText(name);
        }
        public void setGameId(int id){
            game_id = id;
        }
        /**
         * Only the text is applied; the support flag and status arguments do not affect the view
         * here.
         */
        public void setPlayText(String name,boolean bsupport,int status) {
            game_play_text.setText(name);
        }
        public void setGameIcon(String url){
            // Icons are loaded with rounded corners of radius 45 and fall back to the launcher
            // icon when loading fails.
            Glide.with(context).load(url).apply(RequestOptions.bitmapTransform(new RoundedCorners(45)).error(R.mipmap.ic_launcher_round)).into(game_icon);
        }
        public void showSpeed(boolean isShow){
            speed_info.setVisibility(isShow?View.VISIBLE:View.INVISIBLE);
        }
        /**
         * Speed is bytes gained times 1000 divided by elapsed milliseconds, e.g. from 1,000,000 to
         * 3,000,000 bytes over 2000 ms gives 2,000,000 * 1000 / 2000 = 1,000,000 bytes per second.
         */
        public void setSizeInfo(GameItem gameItem) {
            if(preTime != 0)
            {
                long ctime = System.currentTimeMillis();
                // If the clock has not advanced or the size went down, the old sample and the old
                // speed text are kept, which avoids dividing by zero or showing a negative speed.
                if(ctime > preTime && gameItem.lCurrentSize >= preDownloadSize){
                    speed = ((gameItem.lCurrentSize-preDownloadSize)*1000) / (ctime-preTime);
                    speed_info.setText(Utils.frormatByte(speed)+"/s");
                    this.preDownloadSize = gameItem.lCurrentSize;
                    this.preTime = ctime;
                }
            }else {
                preTime = System.currentTimeMillis();
                preDownloadSize = gameItem.lCurrentSize;
                speed_info.setText(Utils.frormatByte(0) + "/s");
            }
            size_info.setText(Utils.frormatByte(gameItem.lCurrentSize) + "/" + Utils.frormatByte(gameItem.lTotalSize));
            // Speed-up running or any state from downloaded onward shows a full bar whatever the
            // byte counts say.
            if(gameItem.isSpeeding() || gameItem.getGameStatus() == GameDataManager.GAME_STATUS_INSTALLED
                    || gameItem.getGameStatus() == GameDataManager.GAME_STATUS_INSTALLING
                    || gameItem.getGameStatus() == GameDataManager.GAME_STATUS_DOWNLOADED
                    || gameItem.getGameStatus() == GameDataManager.GAME_STATUS_UNZIPED
                    || gameItem.getGameStatus() == GameDataManager.GAME_STATUS_UNZIPING) {
                this.progress_bar.setProgress(100);
            }else {
                // Integer percentage with a zero-total guard, e.g. 250 of 1000 bytes gives 25; the
                // long product is taken before division so small ratios are not cut to zero early.
                this.progress_bar.setProgress(gameItem.lTotalSize==0?0:(int) (gameItem.lCurrentSize * 100 / gameItem.lTotalSize));
            }
        }

        /**
         * Picks the bar drawable and play-text colour: gold styling while the game still needs a
         * download, update or retry action, black text on the second background once it is
         * installed, speeding, or in an error or need-update state that needs no forced update.
         */
        private void updateProgressBarBk(GameItem item) {
            if(item.getGameStatus() != GameDataManager.GAME_STATUS_INSTALLED && !item.isSpeeding() &&
                (item.getGameStatus() != GameDataManager.GAME_STATUS_ERROR || TextUtils.isEmpty(item.local_version) || item.isForceUpdate) &&
                    (item.getGameStatus() != GameDataManager.GAME_STATUS_NEEDUPDATE || item.isForceUpdate || item.lCurrentSize != 0)) {
                progress_bar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_bg));
                game_play_text.setTextColor(context.getResources().getColor(R.color.gold_text));
            }else {
                progress_bar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_bg2));
                game_play_text.setTextColor(Color.rgb(0,0,0));
            }

            // Overrides the choice above for a game with no bytes yet: in the portal build, games
            // that do not support download get the disabled drawable and text colour.
            if(item.getGameStatus() == GameDataManager.GAME_STATUS_UNDOWNLOAD && item.lCurrentSize == 0) {
                if(item.isSupportDownload || !ConfigManager.getIns().isPortalApp()) {
                    game_play_text.setTextColor(context.getResources().getColor(R.color.gold_text));
                    progress_bar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_bg));
                }else {
                    game_play_text.setTextColor(context.getResources().getColor(R.color.gold_disable_text));
                    progress_bar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_disable_bg));
                }
            }
        }


        /**
         * first clears earlier labels; onBindViewHolder also clears the group before adding tags,
         * so labels never pile up on a recycled row.
         */
        private void addLabels(String text,boolean first) {
            if(!TextUtils.isEmpty(text) && game_label_group != null) {
                if(first)
                    game_label_group.removeAllViews();
                // Inflated against the group for its layout type but not attached, then added and
                // given wrap-content params aligned to the top.
                ViewGroup item = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.label_view,game_label_group,false);
                game_label_group.addView(item);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.TOP;
                item.setLayoutParams(params);
                TextView tview = item.findViewById(R.id.label_item);
                if(tview != null)
                    tview.setText(text);
            }
        }
        private void showAdPannel(boolean main){
            if(ad_pannel != null)
                ad_pannel.setVisibility(main?View.VISIBLE:View.GONE);
        }
        /**
         * Each ad button opens WebActivity with the url as the "url" extra; an empty url only
         * writes a log line. Buttons stay in the panel until the next call with first set to true.
         */
        private void addADs(String text,String url,boolean first){
            if(!TextUtils.isEmpty(text) && ad_pannel != null) {
                if(first) {
                    ad_pannel.removeAllViews();
                }
                ViewGroup item = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.ad_button,ad_pannel,false);
                ad_pannel.addView(item);
                TextView tview = item.findViewById(R.id.ad_item);
                if(tview != null) {
                    tview.setText(text);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(!TextUtils.isEmpty(url)) {
                                Intent share = new Intent(context,WebActivity.class);
                                share.putExtra("url",url);
                                context.startActivity(share);
                            }else {
                                Log.i("kcc","推广地址无效");
                            }
                        }
                    });
                }
            }
        }
    }
    /**
     * Reflects the list as of the last filterData run, which happens inside getItemCount.
     */
    public boolean isEmpty(){
        return mfilterData.isEmpty();
    }
    /**
     * Only a changed key triggers a full rebind; notifyDataSetChanged leads RecyclerView to call
     * getItemCount, which re-filters.
     */
    public void setFilterKey(String filterKey) {
        if(!this.filterKey.equals(filterKey)){
            this.filterKey = filterKey;
            notifyDataSetChanged();
        }
    }
    /**
     * Rebuilds mfilterData from mOrignData and reports the new size to mListDataSizeListener on
     * every call, filtered or not.
     */
    private void filterData(){
        if(TextUtils.isEmpty(filterKey)){
            mfilterData = mOrignData;
        }else {
            // When the lists are the same object, a new list is needed first so that clear() does
            // not wipe the manager's source list.
            if(mfilterData == mOrignData)
                mfilterData = new ArrayList<GameItem>();
            mfilterData.clear();
            for(int i=0;i<mOrignData.size();i++) {
                GameItem item = mOrignData.get(i);
                // Matching is delegated to GameItem.containInfo; null entries are skipped.
                if(item != null && item.containInfo(filterKey))
                    mfilterData.add(mOrignData.get(i));
            }
        }
        if(mListDataSizeListener != null)
            mListDataSizeListener.OnDataSizeChange(mfilterData.size());
    }

    /**
     * Maps a list of changed entries to filtered positions; with no filter key the input list is
     * returned as is. Each entry is looked up through GameDataManager.get(entry, true) and every
     * filtered position whose game_id matches is added, so one entry can yield several positions
     * or none.
     */
    public List<Integer> filderDataIndex(List<Integer> changeList){
        if(TextUtils.isEmpty(filterKey)){
            return changeList;
        }else {
            List<Integer> filterIDs = new ArrayList<>();
            for(int i=0;i<changeList.size();i++) {
                for (int j = 0;j<mfilterData.size();j++){
                    GameItem item = GameDataManager.getIns().get(changeList.get(i), true);
                    if(item != null && mfilterData.get(j).game_id == item.game_id)
                        filterIDs.add(j);
                }
            }
            return filterIDs;
        }
    }

    private Context context;
    private ISpeedGameListAdapterEventListener speedGameListAdapterEventListener = null;

    public interface IListDataSizeListener {
        void OnDataSizeChange(int size);
    }

    /**
     * Notified from filterData, so it fires each time getItemCount runs.
     */
    private IListDataSizeListener mListDataSizeListener = null;
    public void setListDataSizeListener(IListDataSizeListener listener) {
        mListDataSizeListener = listener;
    }
    /**
     * Returns null for any index outside the filtered list instead of throwing.
     */
    public GameItem getItem(int index){
        if(index >= 0 && index < mfilterData.size())
            return mfilterData.get(index);
        return null;
    }

    /**
     * flags is a combination of the SHOWFLAGS_ bits; the listener may be null, in which case row
     * clicks do nothing.
     */
    public GameListAdapter(Context c, GameDataManager.EDataType eDataType,int flags, ISpeedGameListAdapterEventListener listener){
        context = c;
        mOrignData = GameDataManager.getIns().getGames(eDataType);
        speedGameListAdapterEventListener = listener;
        mShowFlags = flags;
    }

    @NonNull
    @Override
    public SpeedItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.speed_listview_item, parent, false);
        return new SpeedItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SpeedItemHolder holder, int position) {
        // Guards against a position outside the list after it was re-filtered between count and
        // bind.
        if(position >= 0 && position < mfilterData.size())
        {
            GameDataManager.GameItem item = mfilterData.get(position);
            if(item != null)
            {
                // setGameItem and setPosition come first because the click handlers and the speed
                // sampling depend on them.
                holder.setGameItem(item);
                holder.setPosition(position);
                holder.setGameId(item.game_id);
                holder.setGameName(item.getName());
                holder.setGameIcon(item.img_url);
                holder.setSizeInfo(item);
                // INVISIBLE keeps the free-period marker's space in the layout, while the error
                // marker uses GONE and frees it.
                holder.time_limit_free.setVisibility(item.isTimeFree()?View.VISIBLE:View.INVISIBLE);
                holder.download_error.setVisibility(item.getGameStatus() == GameDataManager.GAME_STATUS_ERROR ?View.VISIBLE:View.GONE);

                holder.showSpeed(item.getGameStatus() == GameDataManager.GAME_STATUS_DOWNLOADING);
                // Delete is offered only when the CLOSE flag is set, the game is not installing,
                // installed, awaiting update or unpacking, no package for processName is found on
                // the device, and no speed-up is running.
                holder.del_pannel.setVisibility(((mShowFlags&SHOWFLAGS_CLOSE) == SHOWFLAGS_CLOSE && (item.getGameStatus() != GameDataManager.GAME_STATUS_INSTALLING &&
                        item.getGameStatus() != GameDataManager.GAME_STATUS_INSTALLED && item.getGameStatus() != GameDataManager.GAME_STATUS_NEEDUPDATE &&
                        item.getGameStatus() != GameDataManager.GAME_STATUS_UNZIPING && PackageTool.getAppVersion(RocketApp.getAppContext(),item.processName) ==  null &&
                        !item.isSpeeding())) ?View.VISIBLE:View.GONE);
                // Labels show for a not-downloaded game with unknown total size, for states from
                // downloaded through installed, for need-update, and while a speed-up runs.
                holder.game_label_group.setVisibility(
                        (item.getGameStatus() == GameDataManager.GAME_STATUS_UNDOWNLOAD && item.lTotalSize == 0) ||
                                item.getGameStatus() == GameDataManager.GAME_STATUS_NEEDUPDATE ||
                                item.getGameStatus() == GameDataManager.GAME_STATUS_DOWNLOADED ||
                                item.getGameStatus() == GameDataManager.GAME_STATUS_UNZIPING ||
                                item.getGameStatus() == GameDataManager.GAME_STATUS_UNZIPED ||
                                item.getGameStatus() == GameDataManager.GAME_STATUS_INSTALLING ||
                                item.getGameStatus() == GameDataManager.GAME_STATUS_INSTALLED ||
                                item.isSpeeding()
                                ?View.VISIBLE:View.GONE);

                // Update panel appears only for a need-update game that has no partial download
                // and no forced update yet.
                holder.update_labels_pannel.setVisibility(item.lCurrentSize==0 && item.getGameStatus() == GameDataManager.GAME_STATUS_NEEDUPDATE && !item.isForceUpdate?View.VISIBLE:View.GONE);
                holder.game_label_group.removeAllViews();
                if(item.appTags != null)
                {
                    for(int i=0;i< item.appTags.size(); i ++){
                        holder.addLabels(item.appTags.get(i), i == 0);
                    }
                }
                // Ads need the ADS flag and a non-empty ad list; otherwise the panel is hidden.
                if((mShowFlags & SHOWFLAGS_ADS) == SHOWFLAGS_ADS && item.adItems != null && item.adItems.size() >0) {
                    holder.showAdPannel(true);
                    for(int i=0;i< item.adItems.size(); i ++){
                        ADItem adItem = item.adItems.get(i);
                        holder.addADs(adItem.name, adItem.url, i == 0);
                    }
                }
                else {
                    holder.showAdPannel(false);
                }
                holder.updateProgressBarBk(item);
                // While a speed-up runs the play text is the elapsed time in whole seconds since
                // SpeedX's start time, e.g. 3,725,400 ms gives a span of 3725; if the start time
                // is not in the past the text is left unchanged.
                if(item.isSpeeding()) {
                    SpeedX.getIns().getSpeedControl().getStartSpeedTime();
                    long stime = SpeedX.getIns().getSpeedControl().getStartSpeedTime();
                    long now = System.currentTimeMillis();
                    if(now > stime) {
                        long span = (now - stime)/1000;
                        holder.setPlayText(String.format("%02d:%02d:%02d",TimeUtils.getHours(span),TimeUtils.getMins(span),TimeUtils.getSeconds(span)),item.isSupportDownload,item.getGameStatus());
                    }
                }else {
                    // Without a running speed-up the play text depends on status, and on whether
                    // part of the download already exists (lCurrentSize greater than 0 selects the
                    // resume text).
                    if (item.getGameStatus() == GameDataManager.GAME_STATUS_UNDOWNLOAD) {
                        if(item.lCurrentSize == 0)
                            holder.setPlayText(ConfigManager.getIns().isPortalApp() ? "下载" : "加速", item.isSupportDownload, item.getGameStatus());
                        else
                            holder.setPlayText("继续", item.isSupportDownload, item.getGameStatus());
                    }
                    else if (item.getGameStatus() == GameDataManager.GAME_STATUS_NEEDUPDATE)
                    {
                        if(item.lCurrentSize == 0)
                            holder.setPlayText(item.isForceUpdate?"更新":"加速", item.isSupportDownload, item.getGameStatus());
                        else
                            holder.setPlayText("继续", item.isSupportDownload, item.getGameStatus());
                    }
                    else if (item.getGameStatus() == GameDataManager.GAME_STATUS_DOWNLOADING) {
                        // Zero total size would divide by zero, so a fixed zero percent text is
                        // shown instead.
                        if(item.lTotalSize == 0)
                            holder.setPlayText("0.0%", item.isSupportDownload, item.getGameStatus());
                        else {
                            // One decimal, rounded half up, e.g. 1234 of 10000 bytes gives 12.34
                            // and shows 12.3%.
                            DecimalFormat decimalFormat = new DecimalFormat("0.0");
                            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                            holder.setPlayText(decimalFormat.format(item.lCurrentSize * 100.0 / item.lTotalSize) + "%", item.isSupportDownload, item.getGameStatus());
                        }
                    }
                    else if (item.getGameStatus() == GameDataManager.GAME_STATUS_WAIT) {
                        holder.setPlayText("排队中...", item.isSupportDownload, item.getGameStatus());
                    }
                    else if (item.getGameStatus() == GameDataManager.GAME_STATUS_ERROR) {
                        // With no local_version the error offers retry; with a local version it
                        // offers retry only after a forced update, otherwise the normal speed-up
                        // text.
                        if(TextUtils.isEmpty(item.local_version))
                            holder.setPlayText("重试", item.isSupportDownload, item.getGameStatus());
                        else
                            holder.setPlayText(item.isForceUpdate?"重试":"加速", item.isSupportDownload, item.getGameStatus());
                    }
                    else if (item.getGameStatus() == GameDataManager.GAME_STATUS_UNZIPED) {
                        holder.setPlayText("安装", item.isSupportDownload, item.getGameStatus());
                    }
                    else if (item.getGameStatus() == GameDataManager.GAME_STATUS_UNZIPING) {
                        holder.setPlayText("解析中...", item.isSupportDownload, item.getGameStatus());
                    }
                    else if (item.getGameStatus() == GameDataManager.GAME_STATUS_DOWNLOADED) {
                        holder.setPlayText("解析", item.isSupportDownload, item.getGameStatus());
                    }
                    else if (item.getGameStatus() == GameDataManager.GAME_STATUS_INSTALLING) {
                        holder.setPlayText("安装中...", item.isSupportDownload, item.getGameStatus());
                    }
                    else if (item.getGameStatus() == GameDataManager.GAME_STATUS_INSTALLED) {
                        // A non-zero match_way switches the installed game's text away from the
                        // normal speed-up text.
                        holder.setPlayText(item.match_way != 0?"适配中":"加速", item.isSupportDownload, item.getGameStatus());
                    }
                }
            }
        }
    }

    /**
     * Filtering runs here, so every count query also refreshes mfilterData and notifies the size
     * listener.
     */
    @Override
    public int getItemCount() {
        filterData();
        return mfilterData.size();
    }

    /**
     * Linear search of the filtered list by game_id; returns -1 when the id is absent or the list
     * is null.
     */
    public int getItemIndex(int gameId){
        int position = -1;
        if(mfilterData == null)
            return position;
        for(int i=0;i<mfilterData.size();i++){
            if(mfilterData.get(i) != null && mfilterData.get(i).game_id == gameId) {
                position = i;
                break;
            }
        }
        return position;
    }

}
