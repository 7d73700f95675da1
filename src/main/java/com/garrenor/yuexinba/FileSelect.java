/*
 * Lets the user pick a .txt file, starting at the external storage root, and returns the choice to
 * the caller as an activity result. A FileSelectView list is built in code and added to
 * layout_root. Its listener updates the path label as the user moves through folders and, on a
 * file click, copies the view's Bundle into the result Intent. The which extra decides which
 * activity class that Intent names. The find button runs the view's search from the storage root,
 * and the back controls finish with a slide-out animation.
 */
package com.garrenor.yuexinba;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.AppUtils;
import com.garrenor.ui.FileSelectView;

public class FileSelect extends SlideActivity {
    private FileSelectView view;
    private TextView path_tv;
    /**
     * Target chosen by the caller through the "which" extra: 1 names Contribute, 2 names FindBook,
     * and anything else (default 0) leaves the result Intent without a class.
     */
    private int which;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        which = getIntent().getIntExtra("which", 0);
        setContentView(R.layout.file_select);
        // Concatenating with an empty string turns the storage root File into its path string.
        String path = Environment.getExternalStorageDirectory()+"";
        path_tv = (TextView) findViewById(R.id.path_tv);
        path_tv.setText(path);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_root);
        view = new FileSelectView(this, path, ".txt", false);
        view.setDivider(getResources().getDrawable(R.drawable.devider_line));
        view.setDividerHeight(AppUtils.dip2px(this, 1));
        // A transparent cache colour hint lets the list background show through while scrolling.
        view.setCacheColorHint(0x00000000);
        view.setSelector(R.drawable.selector_white_listrow);
        view.setFileSelectListener(new FileSelectView.FileSelectListener() {
            @Override
            public void clickFile(Bundle b) {
                // The result Intent carries the view's Bundle as extras and is set with RESULT_OK
                // before finish, so the caller receives the chosen file's data.
                Intent intent=new Intent();
                if(which==1)intent.setClass(FileSelect.this, Contribute.class);
                else if(which==2)intent.setClass(FileSelect.this, FindBook.class);
                intent.putExtras(b);
                setResult(RESULT_OK,intent);
                finish();
            }
            @Override
            public void refreshPath(String path) {
                path_tv.setText(path);
            }
        });
        layout.addView(view);
        Button btn = (Button) findViewById(R.id.btn_find);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Passes the storage root rather than the folder currently shown in path_tv.
                view.searchFile(Environment.getExternalStorageDirectory()+"");
            }
        });
        final Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
        LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
        layout_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_back.performClick();
            }
        });
    }

    /**
     * Back mirrors the title-bar button; every other key returns false without passing to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            return true;
        }
        return false;
    }
}
