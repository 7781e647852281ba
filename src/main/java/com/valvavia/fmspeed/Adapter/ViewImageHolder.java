/*
 * Builds one welcome-pager page and fills it from an ItemData. createView inflates the page and
 * attaches the shared click listener to its button, then onBind sets the image and shows or hides
 * that button. onBind writes to the views captured in createView, so createView must run first on
 * each holder.
 */
package com.valvavia.fmspeed.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.valvavia.fmspeed.CommonViewPager.ViewPagerHolder;
import com.valvavia.fmspeed.R;

public class ViewImageHolder implements ViewPagerHolder<ViewImageHolder.ItemData> {

    private View.OnClickListener mOnClickListener = null;

    public static class ItemData{
        int nImgRes;
        Boolean bShowBtn;

        public ItemData(int nImgRes,Boolean bShowBtn){
            this.nImgRes = nImgRes;
            this.bShowBtn = bShowBtn;
        }
    }

    private ImageView mImageView = null;
    private View mBtnView = null;

    public ViewImageHolder(View.OnClickListener listener){
        mOnClickListener = listener;
    }

    @Override
    public View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.welcome_pager_item,null);
        mImageView = view.findViewById(R.id.viewPager_item_image);
        mBtnView = view.findViewById(R.id.item_btn);
        mBtnView.setOnClickListener(mOnClickListener);

        return view;
    }

    @Override
    public void onBind(Context context, int position, ItemData data) {

        mImageView.setBackgroundResource(data.nImgRes);

        // INVISIBLE rather than GONE keeps the button's layout space, so the image does not shift
        // between pages that show the button and pages that do not.
        if(null!=mBtnView)mBtnView.setVisibility(data.bShowBtn?View.VISIBLE: View.INVISIBLE);
    }

}
