/*
 * Builder fills the fields of one fresh sheet, and show adds it as a tagged fragment on the back
 * stack. Instead of returning its view, onCreateView puts a backdrop and a bottom panel straight
 * into the activity's decor view, and onDestroyView takes them out again. Every close, whether
 * from a button, the backdrop or Back, pops that back-stack entry, so onDestroyView is the one
 * place onDismiss is reported.
 */
package com.qualatec.essay.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * 底部弹出的一列按钮，背后是半透明遮罩。点按钮关闭并报告其序号；取消按钮、点遮罩（允许时）
 * 和返回键作为取消关闭。
 */
public class ActionSheet extends Fragment {

    private static final String TAG = "actionSheet";
    private static final int BACKDROP_COLOR = 0x88000000;

    private boolean cancelBtn;
    private String cancelButtonTitle;
    private String[] otherButtonTitles = new String[0];
    private int textColor = Color.BLACK;
    private boolean cancelableOnTouchOutside;
    private ActionSheetListener listener;

    /**
     * Stays true unless one of the other buttons is tapped, so the cancel button, the backdrop and
     * Back are all reported as a cancel.
     */
    private boolean isCancel = true;
    /**
     * Makes repeated dismiss calls pop the back stack only once.
     */
    private boolean dismissed = false;
    private ViewGroup decorView;
    private View sheetView;

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        FrameLayout backdrop = new FrameLayout(context);
        backdrop.setBackgroundColor(BACKDROP_COLOR);
        backdrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelableOnTouchOutside) {
                    dismiss();
                }
            }
        });
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        // Clickable so taps on the panel are consumed here and never reach the backdrop's
        // listener.
        panel.setClickable(true);
        // Other buttons get indexes 0, 1, … in title order, and the cancel button gets -1 and
        // comes last. With titles {"Share", "Delete"} plus cancel, tapping Delete reports index 1.
        for (int i = 0; i < otherButtonTitles.length; i++) {
            panel.addView(createButton(context, otherButtonTitles[i], i));
        }
        if (cancelBtn) {
            panel.addView(createButton(context, cancelButtonTitle, -1));
        }
        backdrop.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        sheetView = backdrop;
        decorView = (ViewGroup) getActivity().getWindow().getDecorView();
        // The sheet covers the window through the decor view rather than any container, which is
        // why the value returned below is just super's.
        decorView.addView(sheetView);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** index 为 -1 的是取消按钮 */
    private Button createButton(Context context, String title, final int index) {
        Button button = new Button(context);
        button.setText(title);
        button.setTextColor(textColor);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onOtherButtonClick fires before dismiss, and onDismiss comes later with isCancel
                // false.
                if (index >= 0) {
                    isCancel = false;
                    if (listener != null) {
                        listener.onOtherButtonClick(ActionSheet.this, index);
                    }
                }
                dismiss();
            }
        });
        return button;
    }

    public void dismiss() {
        if (!dismissed) {
            dismissed = true;
            // The inclusive pop removes the entry named TAG and everything above it, which
            // destroys the view and leads to onDestroyView.
            getFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onDestroyView() {
        // The sheet's view was never handed to the fragment system, so it must be removed from the
        // decor view here.
        decorView.removeView(sheetView);
        super.onDestroyView();
        if (listener != null) {
            listener.onDismiss(this, isCancel);
        }
    }

    /**
     * Each setter writes straight into the one sheet, so show adds that same instance every time
     * it is called.
     */
    public static class Builder {

        private final FragmentManager fragmentManager;
        private final ActionSheet sheet = new ActionSheet();

        private Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelBtn(boolean cancelBtn) {
            sheet.cancelBtn = cancelBtn;
            return this;
        }

        public Builder setCancelButtonTitle(String title) {
            sheet.cancelButtonTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            sheet.otherButtonTitles = titles;
            return this;
        }

        public Builder setTextColor(int color) {
            sheet.textColor = color;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            sheet.cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            sheet.listener = listener;
            return this;
        }

        public ActionSheet show() {
            // commitAllowingStateLoss lets show run even after the activity has saved its state.
            fragmentManager.beginTransaction().add(sheet, TAG).addToBackStack(TAG).commitAllowingStateLoss();
            return sheet;
        }
    }
}
