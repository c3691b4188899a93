/*
 * Shows one help entry: onCreate inflates the layout, then initView copies the launching intent's
 * title and content extras into two text views and wires the back button to close the screen.
 */
package com.valvatra.lemon.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valvatra.lemon.R;

/**
 * One help-centre entry, opened from HelpActivity with the String extras "title" and "content".
 */
public class HelpdetailActivity extends Activity implements View.OnClickListener {
    private ImageButton back;
    private TextView titleTv, contentTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helpdetail);
        // initView must run after setContentView, because findViewById only finds views in the
        // inflated layout.
        initView();
    }

    private void initView() {
        back = (ImageButton) findViewById(R.id.back);
        back.setOnClickListener(this);
        titleTv = (TextView) findViewById(R.id.helpdetail_title);
        contentTv = (TextView) findViewById(R.id.helpdetail_content);
        Intent intent = getIntent();
        // A missing extra comes back as null, which setText shows as empty text.
        titleTv.setText(intent.getStringExtra("title"));
        contentTv.setText(intent.getStringExtra("content"));
    }

    @Override
    public void onClick(View v) {
        // Only the back button uses this listener, so any click here ends the activity.
        finish();
    }
}
