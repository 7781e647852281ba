/*
 * Feedback screen: the user types a description of up to 200 characters, picks a tag from a
 * three-column grid, enters a phone number and can attach photos chosen in AlbumActivity, then
 * submits everything through NetWorkPresenter.commitSuggest. The attached photos live in
 * mSelectedPic. onActivityResult replaces the list, each onStart redraws it through updatePic, and
 * the delete buttons edit it in place. Opening the album needs READ_EXTERNAL_STORAGE, and
 * EasyPermissions sends a grant back into openAlbum. A successful submit posts a delayed message
 * to msg_handler, which clears the form and finishes the activity.
 */
package com.valvavia.fmspeed;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.valvavia.fmspeed.Adapter.AlbumListAdapter;
import com.valvavia.fmspeed.Adapter.TagListAdapter;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.NetModul.INetWork;
import com.valvavia.fmspeed.NetModul.NetWorkPresenter;
import com.valvavia.fmspeed.ResponseModal.HandleResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

public class SuggestActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Request code for the storage permission prompt; onPermissionsGranted and onPermissionsDenied
     * match on it to know the result belongs to openAlbum.
     */
    static final int OPEN_ALBUM_PERMISSION_CODE = 0x7FFF;
    /**
     * Request code for AlbumActivity; onActivityResult only accepts a picture list returned under
     * this code.
     */
    static final int REQ_OPEN_ALBUMACTIVITY_CODE = 0x0200;

    @BindView(R.id.content_text)
    EditText mEditView;
    @BindView(R.id.text_num)
    TextView mTextNumView;
    @BindView(R.id.pic_0)
    ImageView mPic0;
    @BindView(R.id.pic_0_pannel)
    View mPic0Pannel;
    @BindView(R.id.del_pic0)
    View mDelPic0;
    @BindView(R.id.pic_1)
    ImageView mPic1;
    @BindView(R.id.pic_1_pannel)
    View mPic1Pannel;
    @BindView(R.id.del_pic1)
    View mDelPic1;
    @BindView(R.id.pic_2)
    ImageView mPic2;
    @BindView(R.id.pic_2_pannel)
    View mPic2Pannel;
    @BindView(R.id.del_pic2)
    View mDelPic2;
    @BindView(R.id.tag_list)
    RecyclerView mTagList;
    @BindView(R.id.user_phone)
    EditText mUserPhone;
    @BindView(R.id.qa_commit)
    TextView mQaCommit;

    TagListAdapter mTagListAdapter;
    /**
     * One Toast shared by every validation and permission message; setText swaps its message
     * instead of queuing a new toast, and the text watcher cancels it while the user types.
     */
    Toast mToast;
    /**
     * Photos currently attached, null when none have been chosen. Only the first three are
     * displayed, and this list is what gets passed to AlbumActivity and to commitSuggest.
     */
    ArrayList<AlbumListAdapter.PhotoData> mSelectedPic = null;
    NetWorkPresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);
        // Must follow setContentView so the @BindView fields are filled before the listeners below
        // are attached to them.
        ButterKnife.bind(this);

        // Preview images and delete buttons share one listener that dispatches on the view id.
        mPic0.setOnClickListener(onImageClickListener);
        mPic1.setOnClickListener(onImageClickListener);
        mPic2.setOnClickListener(onImageClickListener);
        mDelPic0.setOnClickListener(onImageClickListener);
        mDelPic1.setOnClickListener(onImageClickListener);
        mDelPic2.setOnClickListener(onImageClickListener);

        //获取网络组件
        mPresenter = new NetWorkPresenter(false);

        mToast = Toast.makeText(this, "文字内容不能为空", Toast.LENGTH_SHORT);

        mSelectedPic = null;
        mEditView.setText("");
        // The limit of 200 matches the denominator in the counter text below, so changing it means
        // updating both.
        mEditView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        mEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                /**
                 * 先只给个字数统计，不做最多的提示
                 */
                mTextNumView.setText(String.format("%d/%d", s.length(), 200));

                mToast.cancel();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tags are laid out three per row.
        GridLayoutManager tempGridLay = new GridLayoutManager(this, 3);
        mTagList.setLayoutManager(tempGridLay);
        mTagListAdapter = new TagListAdapter(this);
        mTagList.setAdapter(mTagListAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reapplies the current selection to the three thumbnail panels; on the first start
        // mSelectedPic is null, so all panels are hidden.
        updatePic(mSelectedPic);
    }

    @OnClick({R.id.qa_commit, R.id.upload_pic})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.qa_commit:

                // Checks run in order, description first and then phone, and the first failure
                // shows its message and stops. Length counts every character including spaces: 9
                // characters are rejected and 10 pass. The phone check trims whitespace, but the
                // untrimmed text is what gets sent.
                if (mEditView.getText().toString().length() < 10) {
                    mToast.setText("问题描述不能少于10个字");
                    mToast.show();

                    return;
                }

                if (mUserPhone.getText().toString().trim().isEmpty()) {
                    mToast.setText("手机号码不能为空");
                    mToast.show();

                    return;
                }

                // Disabling the button blocks a second submit while the request is pending; both
                // failure callbacks re-enable it as a retry, and on success it stays disabled
                // until the activity finishes.
                mQaCommit.setText("提交中...");
                mQaCommit.setEnabled(false);
                // Sends the stored user id and phone together with the contact number typed here,
                // the tag selected in the grid, the description and the photo list, which may be
                // null; the result arrives in OnCommitSuggestWithPic.
                mPresenter.commitSuggest(UserDataManager.getIns().getUserId(),
                        UserDataManager.getIns().getUserPhone(),
                        mUserPhone.getText().toString(),
                        mTagListAdapter.getTag(),
                        mEditView.getText().toString(),
                        mSelectedPic,
                        OnCommitSuggestWithPic
                );
                break;
            case R.id.upload_pic:
                mToast.cancel();

                openAlbum();
                break;
        }
    }

    private void openAlbum() {
        // Without the permission this only requests it; once it is granted, onPermissionsGranted
        // calls openAlbum again, which then takes this branch.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            //权限申请通过
            Intent albumIntent = new Intent(SuggestActivity.this, AlbumActivity.class);
            // Passing the current selection lets the album screen open with those photos already
            // chosen.
            if (mSelectedPic != null) {
                albumIntent.putParcelableArrayListExtra("pic", mSelectedPic);
            }

            startActivityForResult(albumIntent, REQ_OPEN_ALBUMACTIVITY_CODE);

        } else {
            // Ask for one permission
            EasyPermissions.requestPermissions(this, "读取相册", OPEN_ALBUM_PERMISSION_CODE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        switch (requestCode) {
            case OPEN_ALBUM_PERMISSION_CODE: {
                if (perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    openAlbum();
                }
                break;
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        switch (requestCode) {
            case OPEN_ALBUM_PERMISSION_CODE: {
                mToast.setText("访问相册权限被拒绝，打开相册失败");
                mToast.show();
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null data intent leaves the current selection untouched; otherwise the returned list
        // replaces it, and that list is null if the extra is missing.
        if (requestCode == REQ_OPEN_ALBUMACTIVITY_CODE && data != null) {
            updatePic(data.getParcelableArrayListExtra("pic"));
        }
    }

    /**
     * 更新图片
     */
    public void updatePic(ArrayList<AlbumListAdapter.PhotoData> selectedPic) {
        // The list is stored before rendering, so the delete handlers can pass in the list they
        // have just changed.
        mSelectedPic = selectedPic;

        // Panels fill from index 0 upwards: with n photos the first min(n, 3) panels are visible
        // and the rest hidden. For example, 2 photos show pic_0 and pic_1 and hide pic_2, and a
        // list of 5 shows only its first three.
        if (mSelectedPic != null) {
            if (mSelectedPic.size() == 0) {
                mPic0Pannel.setVisibility(View.GONE);
                mPic1Pannel.setVisibility(View.GONE);
                mPic2Pannel.setVisibility(View.GONE);
            } else if (mSelectedPic.size() == 1) {
                // Glide loads from the file path and shows a thumbnail at 10% of full size while
                // the full image loads.
                Glide.with(this).load(mSelectedPic.get(0)._path).thumbnail(0.1f).into(mPic0);
                mPic0Pannel.setVisibility(View.VISIBLE);
                mPic1Pannel.setVisibility(View.GONE);
                mPic2Pannel.setVisibility(View.GONE);
            } else if (mSelectedPic.size() == 2) {
                Glide.with(this).load(mSelectedPic.get(0)._path).thumbnail(0.1f).into(mPic0);
                Glide.with(this).load(mSelectedPic.get(1)._path).thumbnail(0.1f).into(mPic1);
                mPic0Pannel.setVisibility(View.VISIBLE);
                mPic1Pannel.setVisibility(View.VISIBLE);
                mPic2Pannel.setVisibility(View.GONE);
            } else {
                Glide.with(this).load(mSelectedPic.get(0)._path).thumbnail(0.1f).into(mPic0);
                Glide.with(this).load(mSelectedPic.get(1)._path).thumbnail(0.1f).into(mPic1);
                Glide.with(this).load(mSelectedPic.get(2)._path).thumbnail(0.1f).into(mPic2);
                mPic0Pannel.setVisibility(View.VISIBLE);
                mPic1Pannel.setVisibility(View.VISIBLE);
                mPic2Pannel.setVisibility(View.VISIBLE);
            }
        } else {
            // A null list is drawn the same as an empty one.
            mPic0Pannel.setVisibility(View.GONE);
            mPic1Pannel.setVisibility(View.GONE);
            mPic2Pannel.setVisibility(View.GONE);
        }

    }

    /**
     * 提交反馈，含图片
     */
    private INetWork.INetWorkListener OnCommitSuggestWithPic = new INetWork.INetWorkListener() {
        @Override
        public void onResponse(String response, Map<String, Object> paramsList) {
            Log.i("kcc", "OnCommitSuggestWithPic->" + response);

            // HandleResponse interprets the raw response together with the request parameters and
            // reports the outcome through the ITipMsg callbacks below.
            HandleResponse.handleCommitSuggestWithPic(response, paramsList, new HandleResponse.ITipMsg() {
                @Override
                public void onException(String exception) {
                    // Both failure paths turn the button into a retry and re-enable it, so the
                    // same form can be sent again unchanged.
                    mQaCommit.setText("重试");
                    mQaCommit.setEnabled(true);

                    Toast.makeText(SuggestActivity.this, "反馈提交异常:" + exception, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onRespErr(String errInfo) {
                    mQaCommit.setText("重试");
                    mQaCommit.setEnabled(true);

                    Toast.makeText(SuggestActivity.this, "反馈提交失败:" + errInfo, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onRespOk() {
                    mQaCommit.setText("提交成功");

                    Toast.makeText(SuggestActivity.this, "反馈提交成功", Toast.LENGTH_SHORT).show();
                    //1.5s之后再执行finish操作
                    msg_handler.sendEmptyMessageDelayed(MSG_DEFAULT, 1500);
                }
            });
        }
    };

    /**
     * Message code used only to trigger the cleanup after a successful submit.
     */
    private final static int MSG_DEFAULT = 0x0101;
    /**
     * Created while the activity is constructed, so the handler runs on that thread's looper, the
     * main thread, where touching the views is allowed.
     */
    private Handler msg_handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DEFAULT:
                    mSelectedPic = null;
                    mEditView.setText("");
                    finish();

                    break;
            }
            return false;
        }
    });


    private View.OnClickListener onImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no selection no panel is visible, so there is nothing to view or delete.
            if (mSelectedPic == null) {
                return;
            }

            AlbumListAdapter.PhotoData tempPhotoData = null;
            Intent intent = null;

            switch (v.getId()) {
                case R.id.pic_0:
                    // Each id maps to the same index: pic_0 and del_pic0 use element 0, and so on.
                    // updatePic only shows a panel when the list has that many entries.
                    tempPhotoData = mSelectedPic.get(0);
                    if (tempPhotoData != null) {
                        //查看大图
                        intent = new Intent(SuggestActivity.this, PictureView.class);
                        // PictureView receives the photo's path and name as extras and shows it
                        // full size.
                        intent.putExtra(PictureView.INTENT_PIC_PATH, tempPhotoData._path);
                        intent.putExtra(PictureView.INTENT_PIC_NAME, tempPhotoData._name);
                        startActivity(intent);
                    }
                    break;
                case R.id.pic_1:
                    tempPhotoData = mSelectedPic.get(1);
                    if (tempPhotoData != null) {
                        //查看大图
                        intent = new Intent(SuggestActivity.this, PictureView.class);
                        intent.putExtra(PictureView.INTENT_PIC_PATH, tempPhotoData._path);
                        intent.putExtra(PictureView.INTENT_PIC_NAME, tempPhotoData._name);
                        startActivity(intent);
                    }
                    break;
                case R.id.pic_2:
                    tempPhotoData = mSelectedPic.get(2);
                    if (tempPhotoData != null) {
                        //查看大图
                        intent = new Intent(SuggestActivity.this, PictureView.class);
                        intent.putExtra(PictureView.INTENT_PIC_PATH, tempPhotoData._path);
                        intent.putExtra(PictureView.INTENT_PIC_NAME, tempPhotoData._name);
                        startActivity(intent);
                    }
                    break;
                case R.id.del_pic0:
                    tempPhotoData = mSelectedPic.get(0);
                    if (tempPhotoData != null) {
                        // Clears the photo's checked flag, then removes it. Later entries shift
                        // down: deleting index 0 of [A, B, C] leaves [B, C], and updatePic then
                        // shows B in pic_0 and C in pic_1 and hides pic_2.
                        tempPhotoData._ischeck = false;
                        mSelectedPic.remove(0);
                        updatePic(mSelectedPic);
                    }

                    break;
                case R.id.del_pic1:
                    tempPhotoData = mSelectedPic.get(1);
                    if (tempPhotoData != null) {
                        tempPhotoData._ischeck = false;
                        mSelectedPic.remove(1);
                        updatePic(mSelectedPic);
                    }

                    break;
                case R.id.del_pic2:
                    tempPhotoData = mSelectedPic.get(2);
                    if (tempPhotoData != null) {
                        tempPhotoData._ischeck = false;
                        mSelectedPic.remove(2);
                        updatePic(mSelectedPic);
                    }

                    break;
            }
        }
    };
}
