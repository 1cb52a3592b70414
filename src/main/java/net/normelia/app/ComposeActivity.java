/*
 * Screen for posting a new thread in forum fid, which comes from the launching intent. It checks
 * login and the input lengths, sends the post with Api.newThread, and on success opens
 * ThreadActivity for the returned tid before closing itself.
 */
package net.normelia.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class ComposeActivity extends AppCompatActivity {
    private int fid; private String fname;
    private EditText etTitle, etBody; private TextView btnSend;
    /**
     * Blocks repeat taps while a request is in flight; both callbacks reset it.
     */
    private boolean sending = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); setContentView(R.layout.activity_compose);
        fid = getIntent().getIntExtra("fid", 0);
        // With no forum name in the intent, a fixed title is shown instead.
        fname = getIntent().getStringExtra("fname"); if (fname == null) fname = "发帖";
        ((TextView) findViewById(R.id.title)).setText(fname);
        etTitle = findViewById(R.id.et_title); etBody = findViewById(R.id.et_body); btnSend = findViewById(R.id.btn_send);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        btnSend.setOnClickListener(v -> send());
    }
    void send() {
        if (sending) return;
        // Sends the user to the login screen without clearing the typed subject and body.
        if (!U.isLogin()) { U.toast("请先登录"); startActivity(new Intent(this, LoginActivity.class)); return; }
        String subject = etTitle.getText().toString().trim();
        String message = etBody.getText().toString().trim();
        // Lengths are checked after trimming, so "  ab  " counts as 2 characters and is rejected.
        if (TextUtils.isEmpty(subject) || subject.length() < 4) { U.toast("标题至少 4 个字"); return; }
        if (TextUtils.isEmpty(message) || message.length() < 4) { U.toast("正文至少 4 个字"); return; }
        sending = true; btnSend.setText("发布中…");
        Api.newThread(fid, subject, message, new Api.Cb() {
            // When the reply lacks a tid, optInt yields 0, so the screen just closes without
            // opening the thread.
            public void ok(JSONObject d) { sending = false; btnSend.setText("发布"); int tid = d != null ? d.optInt("tid") : 0; U.toast("发布成功"); if (tid > 0) {
                    Intent i = new Intent(ComposeActivity.this, ThreadActivity.class); i.putExtra("tid", tid); i.putExtra("subject", etTitle.getText().toString().trim()); startActivity(i); } finish(); }
            public void err(String m) { sending = false; btnSend.setText("发布"); U.toast(m); }
        });
    }
}
