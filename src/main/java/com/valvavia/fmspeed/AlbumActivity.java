/*
 * Lets the user pick photos from the device's image store and returns the picks to the caller.
 * Photo ids passed in under "pic" mark which photos start checked. onCreate shows a loading dialog
 * and queries MediaStore on an IO thread, grouping images by bucket name. Back on the main thread
 * the groups refill the map shared with the adapter and the album dialog, and the checked photos
 * refill _listCheckData. The OK button sends _listCheckData back under the same "pic" key, and
 * onDestroy disposes the query subscription.
 */
package com.valvavia.fmspeed;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valvavia.fmspeed.Adapter.AlbumListAdapter;
import com.valvavia.fmspeed.Control.AlbumTypeDialog;
import com.valvavia.fmspeed.Control.LoadingDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlbumActivity extends AppCompatActivity {

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    public static final int MAX_PIC_SIZE = 5 * 1024 * 1024;

    /**
     * Map key for a working list of already-checked photos built during the query; it is removed
     * before the map is published, so it never shows up as an album.
     */
    private final String SELECT_BUCKET = "922C9803-CBFF-4E13-950E-4CEF5C405996";


    @BindView(R.id.ok)
    View _okBtn;

    @BindView(R.id.spinner_view)
    View _spinner_view;

    @BindView(R.id.spinner_text_view)
    TextView _spinner_text_view;


    @BindView(R.id.photo_list)
    RecyclerView _photoList;

    AlbumListAdapter _adapter = null;

    /**
     * Album name to its photos, newest first; the same instance is handed to the adapter and the
     * album dialog, and it is refilled in place with clear and putAll rather than replaced.
     */
    HashMap<String, List<AlbumListAdapter.PhotoData>> _photoDataList = new HashMap<String, List<AlbumListAdapter.PhotoData>>();

    /**
     * Checked photos, passed to the adapter and sent back by the OK button; refilled in place like
     * _photoDataList.
     */
    ArrayList<AlbumListAdapter.PhotoData> _listCheckData = new ArrayList<AlbumListAdapter.PhotoData>();

    /**
     * Used as a set of photo ids, each mapping to itself, read by the query to decide which photos
     * start checked.
     */
    HashMap<Integer, Integer> _selectedPhotoId = new HashMap<Integer, Integer>();

    AlbumTypeDialog mAlbumTypeDialog;

    LoadingDialog _loadingDialog = null;

    Disposable _loadDisposable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        ButterKnife.bind(this);

        Intent intent = getIntent();
        if (intent != null) {
            ArrayList<AlbumListAdapter.PhotoData> listCheckData = intent.getParcelableArrayListExtra("pic");
            if (listCheckData != null) {
                for (int i = 0; i < listCheckData.size(); i++) {
                    // For example, an extra holding photos with ids 7 and 12 gives the map {7=7,
                    // 12=12}.
                    _selectedPhotoId.put(listCheckData.get(i)._id, listCheckData.get(i)._id);
                }
            }
        }

        _loadingDialog = new LoadingDialog(this);
        _loadingDialog.setLoadingTitle("正在努力加载图片...");
        _loadingDialog.show();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        _adapter = new AlbumListAdapter(this, _photoDataList, _listCheckData);
        _photoList.setLayoutManager(gridLayoutManager);
        _photoList.setAdapter(_adapter);

        _okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Returns the checked list under the same "pic" key the caller passes in, so a
                // result can be passed back as the next starting selection.
                intent.putParcelableArrayListExtra("pic", _listCheckData);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        _spinner_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is created once on first click and reused; its data is reset from
                // _photoDataList on every show, so it lists the current albums.
                if (mAlbumTypeDialog == null) {
                    mAlbumTypeDialog = new AlbumTypeDialog(AlbumActivity.this, new AlbumTypeDialog.IAlbumTypeSelect() {
                        @Override
                        public void onAlbumTypeSelect(String name) {
                            // Picking an album switches the adapter's bucket and shows the name on
                            // the spinner label.
                            if (_adapter != null) {
                                _adapter.setBucketName(name);
                            }

                            _spinner_text_view.setText(name);
                        }
                    });
                    mAlbumTypeDialog.setCanceledOnTouchOutside(true);
                    mAlbumTypeDialog.setCancelable(true);
                }
                mAlbumTypeDialog.setData(_photoDataList);
                mAlbumTypeDialog.show();
            }
        });

        // Stays unclickable until the query finishes, so the album dialog cannot open on an empty
        // map.
        _spinner_view.setClickable(false);

        _loadDisposable = Observable.create(new ObservableOnSubscribe<HashMap<String, List<AlbumListAdapter.PhotoData>>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, List<AlbumListAdapter.PhotoData>>> emitter) throws Exception {

                HashMap<String, List<AlbumListAdapter.PhotoData>> data = new HashMap<String, List<AlbumListAdapter.PhotoData>>();


                //先按照添加日期排序
                data.put(SELECT_BUCKET, new ArrayList<AlbumListAdapter.PhotoData>());
                try {
                    String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE, MediaStore.Images.Media._ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
                    // DATE_ADDED sorts ascending, and the loop walks from the last row back with
                    // moveToLast and moveToPrevious, so each list ends up newest first.
                    String sortOrder = MediaStore.Images.Media.DATE_ADDED;
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);
                    if (cursor != null && cursor.moveToLast()) {
                        do {
                            int pic_size = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                            AlbumListAdapter.PhotoData photoData = new AlbumListAdapter.PhotoData();
                            photoData._size = pic_size;
                            photoData._path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                            photoData._name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                            photoData._title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                            String bucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                            if (!data.containsKey(bucketName)) {
                                data.put(bucketName, new ArrayList<AlbumListAdapter.PhotoData>());
                            }
                            photoData._id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));

                            // A preselected photo goes into both its album list and the working
                            // list as the same object, with _ischeck set; an incoming id not found
                            // in the store yields no entry, so it drops out of the result.
                            if (_selectedPhotoId != null && _selectedPhotoId.containsKey(photoData._id)) {
                                photoData._ischeck = true;
                                data.get(SELECT_BUCKET).add(photoData);
                            } else {
                                photoData._ischeck = false;
                            }

                            data.get(bucketName).add(photoData);
                        } while (cursor.moveToPrevious());
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    emitter.onNext(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On failure the partly built map is still emitted, so the loading dialog is
                    // dismissed and whatever was read is shown.
                    emitter.onNext(data);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<HashMap<String, List<AlbumListAdapter.PhotoData>>>() {
            @Override
            public void accept(HashMap<String, List<AlbumListAdapter.PhotoData>> map) throws Exception {
                // Moves the working list into _listCheckData, then strips its key so only real
                // albums reach the adapter and dialog.
                _listCheckData.clear();
                _listCheckData.addAll(map.get(SELECT_BUCKET));
                map.remove(SELECT_BUCKET);

                _photoDataList.clear();
                _photoDataList.putAll(map);
                // With no images, the spinner stays unclickable.
                _spinner_view.setClickable(!map.isEmpty());
                // The adapter is given an empty name, and the name it returns labels the spinner.
                String bucketName = _adapter.setBucketName("");
                _spinner_text_view.setText(bucketName);

                if (_loadingDialog.isShowing()) {
                    _loadingDialog.dismiss();
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A query still running must not call back into this closed screen.
        if (_loadDisposable != null) {
            _loadDisposable.dispose();
        }
    }
}
