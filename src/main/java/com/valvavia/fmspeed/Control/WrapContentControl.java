/*
 * Flow layout that places its visible children left to right and wraps to a new row when the next
 * child would pass the available width. The measured height is capped at mMaxRow rows. update
 * binds a list of strings to the existing children, which it never creates, and hides the surplus.
 * setWrapItemClickListner reports the tapped label's current text. Each child must contain a
 * TextView with id label_item.
 */
package com.valvavia.fmspeed.Control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvavia.fmspeed.R;

import java.util.List;

public class WrapContentControl extends ViewGroup {
    /**
     * Row cap, used both to limit the measured height and to size each row step in onLayout.
     */
    private int mMaxRow = 2;
    public WrapContentControl(Context context, AttributeSet attrs) {
        super(context, attrs);


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int heightsize = View.MeasureSpec.getSize(heightMeasureSpec);
        int widhsize = View.MeasureSpec.getSize(widthMeasureSpec);
        //测量子对其，得到每个的高宽
        int count = getChildCount();

        for (int i =0;i<count;i++)
        {
            View childview = getChildAt(i);
            // GONE children are skipped so hidden items take no space in any row.
            if ( childview.getVisibility() == GONE)continue;
            measureChild(childview ,widthMeasureSpec,heightMeasureSpec);
        }

        //计算行数和行高
        int nWidCount = 0;
        int nHeight = 0;
        int nRowCount = 1;
        for (int i = 0;i<count;i++)
        {
            View childview = getChildAt(i);
            int nWidget = childview.getMeasuredWidth();
            int nMeireheight = childview.getMeasuredHeight();
            if ( childview.getVisibility() == GONE)continue;
            // Row height comes from the first visible child alone, and every row is counted at
            // that height.
            if (nHeight == 0)
            {
                nHeight = nMeireheight;
            }
            // Worked example: with a width of 300 and children 120 wide, the row fills to 120,
            // then 240, then 240 + 120 > 300 starts row 2. The loop then stops because the cap of
            // 2 is reached, and the height is twice the first child's height.
            if (nWidCount + nWidget > widhsize) {
                nRowCount = nRowCount + 1;
                nWidCount = 0;
            }

            nWidCount += nWidget;
            if (nRowCount >= mMaxRow)break;
        }

        // With no visible children nHeight stays 0, so the measured height is 0.
        setMeasuredDimension(widhsize,nHeight*nRowCount);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        int count = getChildCount();
        int nWCount = 0;
        int nTop = 0;
        int nRow = 1;
        for (int i = 0;i<count;i++)
        {
            View childview = getChildAt(i);
            if ( childview.getVisibility() == GONE)continue;
            int nChildWidth = childview.getMeasuredWidth();
            if (nWCount + nChildWidth > getWidth())
            {
                nRow++;
                // Each wrap moves down by a slice of the view's height: with a height of 200 and
                // mMaxRow 2, row 2 starts at 100.
                nTop += (nRow-1)*(getHeight()/mMaxRow);
                nWCount =0;


            }
            int nLeft = nWCount;
            childview.layout(nLeft,nTop,nLeft+childview.getMeasuredWidth(),nTop + childview.getMeasuredHeight());
            nWCount += childview.getMeasuredWidth();
        }
    }

    public void update(List<String> listData)
    {

        int nCount = getChildCount();
        // Strings beyond the child count are dropped, because no children are added here.
        for (int i =0; i<listData.size();i++)
        {
            if (i < nCount)
            {
                View childview = getChildAt(i);
                childview.setVisibility(VISIBLE);
                TextView textView = childview.findViewById(R.id.label_item);
                textView.setText(listData.get(i));
            }

        }

        // Children past the list length are set GONE so measuring and layout skip them; an empty
        // list hides every child.
        for (int i = listData.size();i<nCount;i++)
        {
            View childview = getChildAt(i);
            childview.setVisibility(GONE);
        }

    }

    public void setWrapItemClickListner(IWarpItemClick wrapItemClickListner)
    {
       for(int i =0 ;i<getChildCount();i++)
       {
           View childview = getChildAt(i);
           TextView textView = childview.findViewById(R.id.label_item);
           // The label text is read at click time, so the listener receives whatever text update
           // set later. Children added after this call get no listener.
           textView.setOnClickListener(new View.OnClickListener(){
               @Override
               public void onClick(View v) {
                   if (wrapItemClickListner != null)
                   {
                       wrapItemClickListner.onWarpItemClick(textView.getText().toString());
                   }
               }
           }); //去弹出对应的点击监听
       }
    }

    public interface IWarpItemClick
    {
        void onWarpItemClick(String szName);
    }
}
