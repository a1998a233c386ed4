/*
 * Shows a confirmation dialog that cannot be dismissed by the back key or an outside touch,
 * displays update text, and reports the user's choice. newInstance puts the URL and text in the
 * argument bundle; onCreate reads them back, and onCreateView inflates the layout, injects the
 * annotated views and fills them in. Each button dismisses the dialog first and then notifies the
 * listener, if one is set.
 */
package com.qualatec.essay.ui.widgets;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.qualatec.essay.R;

public class ConfirmCheckVersionDialog extends DialogFragment {
    
    @ViewInject(R.id.tvUpdateInfo)    
    public TextView tvUpdateInfo;
    
    @ViewInject(R.id.btnConfirm)
    public Button btnConfirm;
    
    @ViewInject(R.id.btnCancel)
    public Button btnCancel;
    
    
    
    /**
     * Not saved in the arguments, so a fragment the system recreates starts with no listener and
     * clicks only dismiss.
     */
    public ConfirmCheckVersionDialogListener listener = null ;
    
    
    
    private String apkUrl ;
    private String updateInfo ;
    
    public static ConfirmCheckVersionDialog newInstance(String apkUrl,String updateInfo 
            ){
        
        ConfirmCheckVersionDialog fragment = new ConfirmCheckVersionDialog();
        
        Bundle args = new Bundle();
        args.putString("apkUrl", apkUrl);
        args.putString("updateInfo", updateInfo);
        fragment.setArguments(args);
        return fragment;
        
    }
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        // Relies on the bundle set by newInstance; a fragment built without it has no arguments to
        // read.
        apkUrl = getArguments().getString("apkUrl");
        updateInfo = getArguments().getString("updateInfo");
        
        
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyDialogStyle);
        super.onCreate(savedInstanceState);
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirm_check_version_dialog, container, false);
        // Must run before initView, because the annotated view fields stay null until injection.
        ViewUtils.inject(this,view);
        // Only the two buttons can close the dialog.
        setCancelable(false);
        initView();
        return view;
    }
    
    
    private void initView(){
        // "@" in the update info marks line breaks
        tvUpdateInfo.setText(updateInfo.replace("@","\n"));
        btnCancel.setText(getString(R.string.cancel)) ;
    }
    
    
    @OnClick(R.id.btnCancel)
    public void cancel(View view) {
        dismiss();
        if (listener != null) {
            listener.onCancel();
        }
    }
    
    @OnClick(R.id.btnConfirm)
    public void confirm(View view) {
        dismiss();
        if (listener != null) {
            // Passes the URL that was given to newInstance.
            listener.onConfirm(apkUrl);
        }
    }
    
    
    
    public interface ConfirmCheckVersionDialogListener {
        void onCancel();
        void onConfirm(String apkBaseUrl);
    }
    
    
    
}
