/*
 * Shows one image whose path comes from the launching intent, with an optional title taken from
 * the intent as well. Glide loads the path, and the listener puts the loaded drawable on the view
 * itself. When the picture is wider or taller than the view, the listener also builds a matrix
 * that scales it to fit and centres it on the other axis. With no path extra the activity simply
 * finishes.
 */
package com.valvavia.fmspeed;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.valvavia.fmspeed.Control.TitleBar;

public class PictureView extends AppCompatActivity {

    /**
     * Extra keys callers must use: the name goes to the title bar, and the path is handed
     * unchanged to Glide's load().
     */
    public static final String INTENT_PIC_NAME = "pic_name";
    public static final String INTENT_PIC_PATH = "pic_path";


    TitleBar mTitleBar;
    ImageView mPicView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_view);

        mPicView = findViewById(R.id.pic_view);

        mTitleBar = findViewById(R.id.title_bar);

        Intent intent = getIntent();

        // The title is optional; without it the title bar keeps whatever it had.
        if(intent != null && intent.hasExtra(INTENT_PIC_NAME)){
            mTitleBar.setTitle( intent.getStringExtra(INTENT_PIC_NAME));
        }

        // The path is required; the else branch closes the screen when it is absent.
        if(intent != null && intent.hasExtra(INTENT_PIC_PATH)){
            String picPath = intent.getStringExtra(INTENT_PIC_PATH);


            Glide.with(PictureView.this)
                    .load(picPath)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide handle the failure on the target as it
                            // normally would.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // The drawable is set here by hand because this method returns true,
                            // which tells Glide not to set it on the target itself.
                            mPicView.setImageDrawable(resource);

                            int infoW = resource.getIntrinsicWidth();
                            int infoH = resource.getIntrinsicHeight();

                            // getWidth and getHeight are 0 if the view has not been laid out yet;
                            // the viewH > 0 and viewW > 0 checks below keep the offset at 0 then.
                            int viewW = mPicView.getWidth();
                            int viewH = mPicView.getHeight();

                            // Images that fit inside the view in both dimensions get no matrix at
                            // all.
                            if(infoW > viewW || infoH > viewH) {
                                Matrix mTempSrc = new Matrix();

                                // 缩放图片
                                float scaleW = viewW * 1.0f / infoW;
                                float scaleH = viewH * 1.0f / infoH;

                                // Using the smaller factor for both axes fits the whole image. For
                                // example, a 2000x1000 image in a 1000x1000 view gives scaleW 0.5
                                // and scaleH 1.0, so this branch scales by 0.5, giving realH 500,
                                // and shifts it down by (1000-500)/2 = 250.
                                if (scaleH > scaleW) {

                                    int realH = (int) (infoH * scaleW);
                                    float top = 0;
                                    // The centring offset is integer division, so an odd gap loses
                                    // its half pixel.
                                    if (viewH > 0 && viewH > realH) {
                                        // 顶部、底部留白
                                        top = (viewH - realH) / 2;
                                    }

                                    mTempSrc.postScale(scaleW, scaleW);
                                    mTempSrc.postTranslate(0, top);
                                }
                                else {
                                    int realW = (int) (infoW * scaleH);
                                    float left = 0;
                                    if (viewW > 0 && viewW > realW) {
                                        // 左侧、右侧留白
                                        left = (viewW - realW) / 2;
                                    }

                                    mTempSrc.postScale(scaleH, scaleH);
                                    mTempSrc.postTranslate(left, 0);
                                }

                                mPicView.setImageMatrix(mTempSrc);
                            }

                            return true;
                        }
                    })
                    .into(mPicView);
        }
        else {
            finish();
        }
    }
}
