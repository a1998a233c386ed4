/*
 * Base for screens with a title bar made of a left icon or text, a close button, a centred title,
 * and a right icon or text. onCreate lets BaseActivity inflate the titled layout, looks up the bar
 * views, sends all their clicks to one listener, makes all but the close button unclickable, and
 * then calls onInitTitle so the subclass can set up the bar. Each side holds an icon and a text
 * view that the setters keep mutually exclusive. Clicks end up in the overridable onLeftClick,
 * onLeftCloseClick, onTitleClick and onRightClick.
 */
package com.qualatec.essay.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.qualatec.essay.R;
import com.qualatec.essay.ui.base.BaseActivity;
import com.qualatec.essay.utils.DisplayUtils;
import com.qualatec.essay.utils.ViewUtil;

public abstract class TitleActivity extends BaseActivity {

    private TextView mTitleView;
    private ImageButton mLeftBtn;
    private TextView mLeftCloseView;
    private ImageButton mRightBtn;
    private TextView mRightText;
    private TextView mLeftText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Because hasTitle returns true, BaseActivity.onCreate has already inflated the titled
        // layout, but it also called onInitData and onInitView before these lookups, so the title
        // fields are still null during those callbacks.
        View view = getRootView();

        if (view != null) {
            mLeftBtn = findViewById(R.id.titleBar_left_btn);
            mLeftCloseView = findViewById(R.id.titleBar_left_close_btn);
            mTitleView = findViewById(R.id.titleBar_title);
            mRightBtn = findViewById(R.id.titleBar_right_btn);
            mRightText = findViewById(R.id.titleBar_right_text);
            mLeftText = findViewById(R.id.titleBar_left_text);

            mLeftBtn.setOnClickListener(clickListener);
            mLeftCloseView.setOnClickListener(clickListener);
            mTitleView.setOnClickListener(clickListener);
            mRightBtn.setOnClickListener(clickListener);
            mRightText.setOnClickListener(clickListener);
            mLeftText.setOnClickListener(clickListener);

            // setOnClickListener makes a view clickable, so clickability is switched off again
            // until a setter turns the slot on.
            mLeftBtn.setClickable(false);
            mTitleView.setClickable(false);
            mRightBtn.setClickable(false);
            mRightText.setClickable(false);
            mLeftText.setClickable(false);
            // This runs last, after every bar view is found and wired.
            onInitTitle();
        }
    }

    /**
     * 由三部分组成：左侧按钮、标题中间 和 右侧按钮
     */
    public abstract void onInitTitle();

    @Override
    public void onInitView() {

    }

    @Override
    public void onInitData(Bundle savedInstanceState) {
    }

    @Override
    public boolean isEnableBarTint() {
        return true;
    }

    @Override
    public boolean hasTitle() {
        return true;
    }

    /**
     * 设置标题栏文字
     *
     * @param title
     */
    public void setTitleID(int title) {
        // This guard covers calls made before onCreate has found the views, such as from
        // onInitView.
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    /**
     * 设置标题栏文字
     *
     * @param title
     */
    public void setTitleText(String title) {
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    public void enableTitleBtn() {
        if (mTitleView != null) {
            // setCompoundDrawables draws with the drawable's own bounds, which start out empty, so
            // they are first set from its minimum size.
            Drawable arrow = getResources().getDrawable(R.drawable.ic_launcher);
            if (arrow != null) {
                arrow.setBounds(0, 0, arrow.getMinimumWidth(), arrow.getMinimumHeight());
            }
            mTitleView.setCompoundDrawables(null, null, arrow, null);
            mTitleView.setBackgroundColor(getResources().getColor(R.color.transparent));
            // This lets title taps reach onTitleClick; until this call the title stays unclickable
            // from onCreate.
            mTitleView.setClickable(true);
        }
    }

    /**
     * 把标题栏左侧按钮替换为自定义图标
     */
    public void setLeftBtn(int btnId) {

        if (mLeftBtn != null) {
            mLeftBtn.setImageResource(btnId);
            mLeftBtn.setVisibility(View.VISIBLE);
            // The left slot holds either this icon or the text view: showing one hides and
            // disables the other, so only one of them takes clicks.
            mLeftBtn.setClickable(true);

            if (mLeftText != null) {
                mLeftText.setVisibility(View.GONE);
                mLeftText.setClickable(false);
            }

        }
    }

    /***
     * 隐藏返回按钮
     */
    public void hideBackBtn() {
        if (mLeftBtn != null) {
            mLeftBtn.setVisibility(View.GONE);
        }
    }

    /***
     * 设置右侧文字按钮是否可点击
     */
    protected void clickableRightText(boolean clickable) {
        // The text is shown white when clickable and grey when not; it needs the view found in
        // onCreate, since mRightText is used here without a null check.
        mRightText.setClickable(clickable);
        mRightText.setTextColor(clickable ? getResources().getColor(R.color.white) : getResources().getColor(R.color.text_grey));
    }

    /**
     * 把标题栏左侧按钮设置为返回按钮
     */
    public void setBackBtn() {
        setLeftBtn(R.drawable.ic_titlebar_back);
    }

    /**
     * 显示或隐藏左侧关闭按钮
     */
    public void setLeftCloseBtn(boolean showLeftClose) {
        mLeftCloseView.setVisibility(showLeftClose ? View.VISIBLE : View.GONE);
    }

    /**
     * 把标题栏右侧按钮替换为自定义图标
     *
     * @param btnId 图标标识
     */
    public void setRightBtn(int btnId) {
        if (mRightBtn != null) {
            mRightBtn.setImageResource(btnId);
            mRightBtn.setVisibility(View.VISIBLE);
            mRightBtn.setClickable(true);
            expandRightBtnTouchRect(mRightBtn);
            if (mRightText != null) {
                mRightText.setVisibility(View.GONE);
                mRightText.setClickable(false);
            }
        }
    }

    private void expandRightBtnTouchRect(View button) {
        // Passes 44 dp, converted to pixels, as the only nonzero extent to
        // ViewUtil.expandViewTouchDelegate.
        ViewUtil.expandViewTouchDelegate(button, 0, 0, DisplayUtils.dip2px(44), 0);
    }

    public void setRightText(int btnId) {
        // Resolves the string resource and hands it to the String overload, so both paths share
        // the same visibility swap.
        setRightText(getResources().getText(btnId).toString());
    }

    public void setLeftText(int btnId) {
        setLeftText(getResources().getText(btnId).toString());
    }


    /**
     * 把标题栏右侧按钮设置为文字按钮
     */
    public void setRightText(String text) {
        if (mRightText != null) {
            mRightText.setText(text);
            mRightText.setVisibility(View.VISIBLE);
            mRightText.setClickable(true);
            expandRightBtnTouchRect(mRightText);
            if (mRightBtn != null) {
                mRightBtn.setVisibility(View.GONE);
                mRightBtn.setClickable(false);
            }
        }
    }

    /**
     * Left-side counterpart of setRightText; once this text is shown, taps on it also go to
     * onLeftClick.
     */
    public void setLeftText(String text) {
        if (mLeftText != null) {
            mLeftText.setText(text);
            mLeftText.setVisibility(View.VISIBLE);
            mLeftText.setClickable(true);
            expandRightBtnTouchRect(mLeftText);
            if (mLeftBtn != null) {
                mLeftBtn.setVisibility(View.GONE);
                mLeftBtn.setClickable(false);
            }
        }
    }

    public void setRightTextColor(int id) {
        // Takes a colour value, not a resource id, because setTextColor(int) reads its argument as
        // an ARGB colour.
        mRightText.setTextColor(id);
    }

    public void setLeftTextColor(int id) {
        mLeftText.setTextColor(id);
    }

    /**
     * 响应标题栏左侧按钮点击
     *
     * @param v
     */
    public void onLeftClick(View v) {
        // By default both the left icon and the left text close the screen.
        finish();
    }

    /**
     * 响应标题栏左侧关闭按钮点击
     *
     * @param v
     */
    public void onLeftCloseClick(View v) {
        finish();
    }

    /**
     * 响应标题栏右侧按钮点击
     *
     * @param v
     */
    public void onRightClick(View v) {

    }

    /**
     * 响应标题栏标题部分点击
     *
     * @param v
     */
    public void onTitleClick(View v) {

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches by view id, pairing each icon with its text: both left views go to
            // onLeftClick, both right views go to onRightClick, and unknown ids are ignored.
            switch (v.getId()) {
                case R.id.titleBar_left_btn:
                case R.id.titleBar_left_text:
                    onLeftClick(v);
                    break;
                case R.id.titleBar_left_close_btn:
                    onLeftCloseClick(v);
                    break;
                case R.id.titleBar_title:
                    onTitleClick(v);
                    break;
                case R.id.titleBar_right_btn:
                case R.id.titleBar_right_text:
                    onRightClick(v);
                    break;
                default:
                    break;
            }
        }
    };

}
