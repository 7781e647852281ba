/*
 * A LinearLayout shown when there is no game to list. It inflates nogame_pannel into itself and
 * reads the show_game_image XML attribute to show or hide its game image. Tapping its tell button
 * hands SuggestActivity to UserDataManager.checkLoginActivity. All of this setup happens in init,
 * which runs only from the constructors that take an AttributeSet.
 */
package com.valvavia.fmspeed.Control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.R;
import com.valvavia.fmspeed.SuggestActivity;

public class NoGamePannel extends LinearLayout {
    private View mTellBtn;
    /**
     * This constructor skips init, so no layout is inflated, no attribute is read and mTellBtn
     * stays null.
     */
    public NoGamePannel(Context context) {
        super(context);
    }

    public NoGamePannel(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public NoGamePannel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public NoGamePannel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    void init(final Context context, AttributeSet set) {
        View root_view = View.inflate(context, R.layout.nogame_pannel, NoGamePannel.this);
        TypedArray ta = context.obtainStyledAttributes(set, R.styleable.NoGamePannel);
        // The attribute defaults to true, so the image shows unless XML sets it to false. The
        // array is recycled right after this single read because nothing else is taken from it.
        boolean hasImage = ta.getBoolean(R.styleable.NoGamePannel_show_game_image, true);
        ta.recycle();
        // GONE is used instead of INVISIBLE, so a hidden image also gives up its space in the
        // layout.
        root_view.findViewById(R.id.game_image).setVisibility(hasImage ? VISIBLE : GONE);
        mTellBtn = root_view.findViewById(R.id.tell_btn);
        // The listener captures the context that was passed to init, so the activity start always
        // goes through the context the panel was built with.
        mTellBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserDataManager.getIns().checkLoginActivity(context, SuggestActivity.class);
            }
        });
    }
}
