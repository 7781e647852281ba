/*
 * Shows a grid of games, each cell with an icon, a name, a time-free marker and an action button
 * whose label and progress bar follow the game's download, install and speed-up state. The adapter
 * keeps the list reference it is given, and binding hands each position to the holder's setPos.
 * setPos rereads the item and rewrites every view, so after an item's state changes the caller
 * only needs to notify the adapter. A button tap reports the holder's last bound position through
 * IGameClick, and getItem and getItemIndex map a position or a game id back to the list.
 */
package com.valvavia.fmspeed.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.GameDataManager;
import com.valvavia.fmspeed.R;
import com.valvavia.fmspeed.SpeedModal.SpeedX;
import com.valvavia.fmspeed.util.TimeUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

public class GridGameListAdapter extends RecyclerView.Adapter<GridGameListAdapter.GameListHolder> {

    private Context context;
    /**
     * The caller's list is stored as is, so the caller's later edits show up after a notify call,
     * and positions index straight into it.
     */
    private List<GameDataManager.GameItem> listData;
    /**
     * May be null; the click handler checks it before calling.
     */
    private IGameClick iIconClick;
    public interface IGameClick {
        void onClick(View view, int pos);
    }
    public GridGameListAdapter(Context ctx, List<GameDataManager.GameItem> data, IGameClick iClick) {
        context = ctx;
        iIconClick = iClick;
        listData = data;
    }
    @NonNull
    @Override
    public GameListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.grid_game_list_item, parent, false);
        return new GameListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GameListHolder holder, int position) {
        // All binding work is in setPos, so a recycled holder has every view rewritten for its new
        // item.
        holder.setPos(position);

    }
    @Override
    public int getItemCount() {
        // A null list shows an empty grid instead of failing.
        if(null == listData)return 0;
        return listData.size();
    }

    /**
     * Returns null, not an exception, for a null list or a position outside 0..size-1.
     */
    public GameDataManager.GameItem getItem(int pos) {
        if(null != listData && pos >= 0 && pos < listData.size()) {
            return listData.get(pos);
        }
        return null;
    }

    /**
     * Linear scan that returns the first match, or -1 when the list is null or no item has that
     * game_id; for ids [5, 9, 9], id 9 gives 1.
     */
    public int getItemIndex(int nGameId) {
        if(null == listData)return -1;
        for(int i = 0; i < listData.size(); ++i) {
            if(listData.get(i).game_id == nGameId) {
                return i;
            }
        }
        return -1;
    }

    class GameListHolder extends RecyclerView.ViewHolder {
        private  View game_play;
        private  TextView game_play_text;
        private ImageView img;
        private TextView info_text;
        private ProgressBar progress_bar;
        private TextView time_limit_free;
        /**
         * Set on each bind and read at click time, so a recycled holder reports the item it shows
         * now, not the one it was created for.
         */
        private  int pos;
        public GameListHolder(View view) {
            super(view);
            img = view.findViewById(R.id.info_img);
            info_text = view.findViewById(R.id.info_text);
            game_play = view.findViewById(R.id.btn_game_play);
            game_play_text = view.findViewById(R.id.btn_game_play_text);
            progress_bar = view.findViewById(R.id.progress_bar);
            time_limit_free = view.findViewById(R.id.time_limit_free);

            // One listener per holder, attached once; it relies on pos being refreshed by setPos.
            game_play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(null != iIconClick) {
                        iIconClick.onClick(v,pos);
                    }
                }
            });

        }

        /**
         * An invalid position or a null item leaves the views as they were last bound.
         */
        public void setPos(int nPos) {
            pos = nPos;
            if(null != listData) {
                if(nPos >= 0 && nPos < listData.size()) {
                    GameDataManager.GameItem item = listData.get(nPos);
                    if(null != item) {
                        // Colours and drawables are chosen first; the label and progress value
                        // below do not depend on them.
                        updateProgressBarBk(item);
                        info_text.setText(item.getName());
                        DecimalFormat df;
                        time_limit_free.setVisibility((item.isTimeFree()) ? View.VISIBLE : View.INVISIBLE);
                        setImg(item.img_url);
                        // While speeding, the label shows the time since the shared speed control
                        // started, as two-digit hours, minutes and seconds; nDiff is whole
                        // seconds, so a gap of 3725000 ms gives 3725. If the start time is not
                        // earlier than now, the label is left unchanged.
                        if(item.isSpeeding()) {
                            SpeedX.getIns().getSpeedControl().getStartSpeedTime();
                            long nStartTime = SpeedX.getIns().getSpeedControl().getStartSpeedTime();
                            long nCurTime = System.currentTimeMillis();
                            if(nCurTime > nStartTime) {
                                long nDiff  = (nCurTime - nStartTime)/1000;
                                String strText = String.format("%02d:%02d:%02d",TimeUtils.getHours(nDiff), TimeUtils.getMins(nDiff), TimeUtils.getSeconds(nDiff));
                                game_play_text.setText(strText);
                            }
                        }
                        else {
                            // lCurrentSize of 0 means nothing has been fetched yet. Any partial
                            // size switches the label to the continue text, and an untouched item
                            // shows the download label in the portal app and the speed-up label
                            // elsewhere.
                            if(item.getGameStatus() == GameDataManager.GAME_STATUS_UNDOWNLOAD) {
                                if(item.lCurrentSize == 0) {
                                    if(ConfigManager.getIns().isPortalApp()) {
                                        game_play_text.setText("下载");
                                    }
                                    else {
                                        game_play_text.setText("加速");
                                    }
                                }
                                else {
                                    game_play_text.setText("继续");
                                }
                            }else if(item.getGameStatus() == GameDataManager.GAME_STATUS_NEEDUPDATE) {
                                // With nothing fetched yet, a forced update asks for the update,
                                // while an optional one still lets the user speed up.
                                if(item.lCurrentSize == 0) {
                                    if(item.isForceUpdate) {
                                        game_play_text.setText("更新");
                                    }
                                    else {
                                        game_play_text.setText("加速");
                                    }
                                }
                                else {
                                    game_play_text.setText("继续");
                                }
                            }else if(item.getGameStatus() == GameDataManager.GAME_STATUS_DOWNLOADING) {
                                // A zero total avoids dividing by zero. Otherwise the percentage
                                // keeps one decimal, rounded half up: 1234 of 5000 gives 24.68,
                                // shown as "24.7%".
                                if(item.lTotalSize == 0) {
                                    game_play_text.setText("0.0%");
                                }
                                else {
                                    df = new DecimalFormat("0.0");
                                    df.setRoundingMode(RoundingMode.HALF_UP);
                                    String strText = df.format(item.lCurrentSize *100.0/item.lTotalSize);
                                    game_play_text.setText(strText+"%");
                                }
                            }else if(item.getGameStatus() == GameDataManager.GAME_STATUS_WAIT) {
                                game_play_text.setText("排队中...");
                            }else if(item.getGameStatus() == GameDataManager.GAME_STATUS_ERROR) {
                                // With no local version, or with a forced update pending, the user
                                // can only retry; an optional update leaves the installed copy
                                // usable, so the speed-up label is shown.
                                if(TextUtils.isEmpty(item.local_version)) {
                                    game_play_text.setText("重试");
                                }
                                else {
                                    if(item.isForceUpdate) {
                                        game_play_text.setText("重试");
                                    }
                                    else {
                                        game_play_text.setText("加速");
                                    }
                                }
                            }else if(item.getGameStatus() == GameDataManager.GAME_STATUS_UNZIPING) {
                                game_play_text.setText("解析中...");
                            }else if(item.getGameStatus() == GameDataManager.GAME_STATUS_UNZIPED) {
                                game_play_text.setText("安装");
                            }else if(item.getGameStatus() == GameDataManager.GAME_STATUS_DOWNLOADED) {
                                game_play_text.setText("解析");
                            }else if(item.getGameStatus() == GameDataManager.GAME_STATUS_INSTALLING) {
                                game_play_text.setText("安装中...");
                            }else if(item.getGameStatus() == GameDataManager.GAME_STATUS_INSTALLED) {
                                // A nonzero match_way shows the adapting label instead of
                                // speed-up.
                                if(item.match_way != 0) {
                                    game_play_text.setText("适配中");
                                }
                                else {
                                    game_play_text.setText("加速");
                                }

                            }
                        }
                        // Speeding and every state from downloaded onward fill the bar. Other
                        // states use the download ratio with integer division, so 1234 of 5000
                        // gives 24, not the 24.7 shown in the label.
                        if(item.isSpeeding() || item.getGameStatus() == GameDataManager.GAME_STATUS_INSTALLED || item.getGameStatus() == GameDataManager.GAME_STATUS_INSTALLING
                                || item.getGameStatus() == GameDataManager.GAME_STATUS_UNZIPING || item.getGameStatus() == GameDataManager.GAME_STATUS_UNZIPED
                                || item.getGameStatus() == GameDataManager.GAME_STATUS_DOWNLOADED) {
                            progress_bar.setProgress(100);
                        }
                        else {
                            progress_bar.setProgress((item.lTotalSize != 0) ? (int)((item.lCurrentSize*100)/item.lTotalSize) : 0);
                        }

                    }
                }
            }
        }
        /**
         * Glide loads the image asynchronously and clips it with 45-pixel rounded corners; the
         * launcher icon shows while loading and when the load fails.
         */
        private void setImg(String url) {
            Glide.with(context).load(url).apply(
                    RequestOptions.bitmapTransform(new RoundedCorners(45))
                            .placeholder(R.mipmap.ic_launcher_round).error(R.mipmap.ic_launcher_round))
                    .into(img);
        }
        /**
         * Picks the bar drawable and label colour: black on progressbar_bg2 for items that can be
         * sped up right away, and gold on progressbar_bg for the rest. The check on an untouched
         * undownloaded item runs last, so its result overrides the first choice; in the portal
         * app, when download is not supported, it greys the button out.
         */
        private void updateProgressBarBk(GameDataManager.GameItem item) {
            if(item.getGameStatus() == GameDataManager.GAME_STATUS_INSTALLED || item.isSpeeding()) {
                progress_bar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_bg2));
                game_play_text.setTextColor(Color.rgb(0,0,0));
            }
            else if(item.getGameStatus() == GameDataManager.GAME_STATUS_ERROR && !TextUtils.isEmpty(item.local_version) && !item.isForceUpdate ) {// 有版本并且版本符合条件，不需要重试状态
                progress_bar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_bg2));
                game_play_text.setTextColor(Color.rgb(0,0,0));
            }
            else if(item.getGameStatus() == GameDataManager.GAME_STATUS_NEEDUPDATE && !item.isForceUpdate && item.lCurrentSize == 0) {// 有版本、非强制更新且还未开始下载
                progress_bar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_bg2));
                game_play_text.setTextColor(Color.rgb(0,0,0));
            }
            else {
                progress_bar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_bg));
                game_play_text.setTextColor(context.getResources().getColor(R.color.gold_text));
            }

            if(item.getGameStatus() == GameDataManager.GAME_STATUS_UNDOWNLOAD && item.lCurrentSize == 0) { // 还没下载任何大小时，门户不支持下载则设置不可用
                if(!item.isSupportDownload && ConfigManager.getIns().isPortalApp()) { //不可用
                    game_play_text.setTextColor(context.getResources().getColor(R.color.gold_disable_text));
                    progress_bar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_disable_bg));
                }
                else {
                    game_play_text.setTextColor(context.getResources().getColor(R.color.gold_text));
                    progress_bar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progressbar_bg));
                }
            }

        }
    }
}
