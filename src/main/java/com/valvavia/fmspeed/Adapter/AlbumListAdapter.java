/*
 * Shows the photos of one album bucket as a grid of thumbnails and tracks which of them the user
 * has picked. The adapter reads a map from bucket name to photo list, and setBucketName chooses
 * which list the grid shows. Each holder opens a full-size viewer when its image is tapped and
 * toggles a checkbox when its panel is tapped. The checkbox listener keeps the shared selection
 * list in step with each item's _ischeck flag. It caps the selection at three photos and refuses
 * photos at or above AlbumActivity.MAX_PIC_SIZE.
 */
package com.valvavia.fmspeed.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valvavia.fmspeed.AlbumActivity;
import com.valvavia.fmspeed.PictureView;
import com.valvavia.fmspeed.R;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.AlbumListHolder> {
    private Context context;
    private HashMap<String, List<PhotoData>> maplistData;
    private List<PhotoData> listCheckData;
    /**
     * One Toast shared by every holder, so a new warning replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Key into maplistData for the bucket on screen; onBindViewHolder and getItemCount both read
     * it.
     */
    private String bucket_name = "";

    public AlbumListAdapter(Context ctx, HashMap<String, List<PhotoData>> listdata, List<PhotoData> listcheckdata) {
        context = ctx;
        maplistData = listdata;
        listCheckData = listcheckdata;
    }

    /**
     * An empty or null name falls back to the map's first key, which in a HashMap is whichever key
     * iteration yields first. If the map is empty, the previous bucket stays. The grid is then
     * redrawn, and the name actually chosen is returned to the caller.
     */
    public String setBucketName(String name) {
        if (TextUtils.isEmpty(name)) {
            // fall back to the first bucket in the map
            Iterator<String> it = maplistData.keySet().iterator();
            if (it.hasNext()) {
                bucket_name = it.next();
            }
        } else {
            bucket_name = name;
        }
        notifyDataSetChanged();
        return bucket_name;
    }

    @Override
    public AlbumListHolder onCreateViewHolder(ViewGroup parent, int viewtype) {
        View view = LayoutInflater.from(context).inflate(R.layout.album_list_item, parent, false);
        AlbumListHolder holder = new AlbumListHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(AlbumListHolder holder, int position) {
        holder.setPos(position);
        // Assumes the current bucket exists in the map, which getItemCount only lets happen when
        // its count is above zero.
        holder.setData(maplistData.get(bucket_name).get(position));
    }

    @Override
    public int getItemCount() {
        // The grid is empty both when no map was given and when the chosen bucket has no entry.
        if (maplistData == null) return 0;
        if (maplistData.get(bucket_name) == null) return 0;
        return maplistData.get(bucket_name).size();
    }

    class AlbumListHolder extends RecyclerView.ViewHolder {
        private ImageView img;
        private CheckBox check;
        private int pos;
        private PhotoData itemdata;
        private View mCheckPannel;
        private View mLargeTipBorder;
        private boolean mIsGreaterMaxSize = false;

        public AlbumListHolder(View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.photo);
            check = itemView.findViewById(R.id.check);
            mCheckPannel = itemView.findViewById(R.id.checkbox_pannel);
            mLargeTipBorder = itemView.findViewById(R.id.large_tip_border);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads itemdata when the tap happens, so the viewer gets whichever photo the
                    // recycled holder is bound to at that moment.
                    Intent intent = new Intent(context, PictureView.class);
                    intent.putExtra(PictureView.INTENT_PIC_PATH, itemdata._path);
                    intent.putExtra(PictureView.INTENT_PIC_NAME, itemdata._name);
                    context.startActivity(intent);
                }
            });
            mCheckPannel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling the checkbox here runs the same listener as tapping the box, so the
                    // panel and the box follow the same selection rules.
                    check.setChecked(!check.isChecked());
                }
            });
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean ischecked) {
                    // The listener also fires when setData changes the box state while binding, so
                    // these rules run on rebinds as well as on taps.
                    if (ischecked && listCheckData.size() >= 3) {
                        // 已存在继续操作
                        for (int i = 0; i < listCheckData.size(); i++) {
                            // Compared by identity. With three photos already picked, re-checking
                            // one of those three, as happens when it is rebound, keeps it
                            // selected, while checking a fourth undoes the check and shows the
                            // limit message.
                            if (listCheckData.get(i) == itemdata)
                                return;
                        }

                        compoundButton.setChecked(false);
                        if (toast == null) {
                            toast = Toast.makeText(context, "最多支持同时选择三张图片", Toast.LENGTH_SHORT);
                        } else {
                            toast.setText("最多支持同时选择三张图片");
                        }
                        toast.show();
                    } else if (mIsGreaterMaxSize) {
                        if (toast == null) {
                            toast = Toast.makeText(context, "单张图片不大于5M", Toast.LENGTH_SHORT);
                        } else {
                            toast.setText("单张图片不大于5M");
                        }
                        toast.show();
                        compoundButton.setChecked(false);
                    } else {
                        // Only accepted changes reach this branch; they clear any warning and
                        // mirror the new state into the item and the shared list.
                        if (toast != null) toast.cancel();
                        itemdata._ischeck = ischecked;
                        if (itemdata._ischeck) {
                            // PhotoData does not override equals, so contains and remove match
                            // this exact object and no duplicate entry is added.
                            if (!listCheckData.contains(itemdata))
                                listCheckData.add(itemdata);
                        } else {
                            listCheckData.remove(itemdata);
                        }
                    }


                }
            });
        }

        public void setPos(int pos) {
            this.pos = pos;
        }

        public void setData(PhotoData data) {
            itemdata = data;
            if (data != null) {
                Glide.with(context)
                        .load(data._path)
                        .thumbnail(0.1f)
                        .into(img);
                // Worked out before setChecked below, because the listener that setChecked
                // triggers reads this flag.
                mIsGreaterMaxSize = (data._size >= AlbumActivity.MAX_PIC_SIZE);
                check.setChecked(data._ischeck);
                // INVISIBLE rather than GONE keeps the border's space in the layout, so cells with
                // and without it stay the same size.
                mLargeTipBorder.setVisibility(mIsGreaterMaxSize ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }


    /**
     * Decodes an image at reduced resolution, then centre-crops it to exactly width by height.
     */
    public static Bitmap getImageThumbnail(String imagePath, int width, int height) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns no
        // pixels.
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        options.inJustDecodeBounds = false;
        int h = options.outHeight;
        int w = options.outWidth;
        int beWidth = w / width;
        int beHeight = h / height;
        int be = 1;
        // Takes the smaller of the two ratios so neither side drops below the target. For a
        // 4000x3000 image and a 200x200 target, the ratios are 20 and 15, so be is 15.
        if (beWidth < beHeight) {
            be = beWidth;
        } else {
            be = beHeight;
        }
        // A target larger than the image gives a ratio of 0, which is raised to 1 so the image
        // decodes at full size.
        if (be <= 0) {
            be = 1;
        }
        options.inSampleSize = be;
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        // OPTIONS_RECYCLE_INPUT lets the intermediate bitmap be recycled once the crop is made, so
        // only the returned bitmap should be used.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    /**
     * One photo entry. The adapter and the selection list hold the same instances and change
     * _ischeck in place.
     */
    public static class PhotoData implements Parcelable {
        public int _id;
        public String _name;
        public String _title;
        public String _path;
        public int _size;
        public boolean _ischeck = false;

        public PhotoData() {

        }

        /**
         * Reads fields in the order writeToParcel writes them: id, name, title, path, size.
         * _ischeck is never written, so every photo rebuilt from a Parcel comes back marked as
         * checked.
         */
        private PhotoData(Parcel data) {
            _id = data.readInt();
            _name = data.readString();
            _title = data.readString();
            _path = data.readString();
            _size = data.readInt();
            _ischeck = true;
        }

        public static final Parcelable.Creator<PhotoData> CREATOR = new Parcelable.Creator<PhotoData>() {
            public PhotoData createFromParcel(Parcel in) {
                return new PhotoData(in);
            }

            public PhotoData[] newArray(int size) {
                return new PhotoData[size];
            }
        };

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        private byte[] getBytesFromBitmap(Bitmap bitmap) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            return stream.toByteArray();
        }

        private Bitmap getBitmapFromArrayBytes(byte[] bytes) {
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(_id);
            dest.writeString(_name);
            dest.writeString(_title);
            dest.writeString(_path);
            dest.writeInt(_size);
        }
    }
}
