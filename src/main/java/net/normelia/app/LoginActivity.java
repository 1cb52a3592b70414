/*
 * Validates a username and password locally, sends them with Api.login, and keeps the button
 * disabled while the request is pending. On success it stores the returned token and user fields
 * through U.saveLogin and closes the screen. On failure it re-enables the button and shows the
 * server message.
 */
package net.normelia.app;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/** 登录页：用户名 + 密码登录，保存 token 与用户信息。 */
public class LoginActivity extends AppCompatActivity {
    private EditText etUser, etPass;
    private TextView btn;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_login);
        etUser = findViewById(R.id.etUser); etPass = findViewById(R.id.etPass); btn = findViewById(R.id.btnLogin);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnRegister).setOnClickListener(v ->
                MainActivity.openWeb(this, "https://www.forum.example/member.php?mod=register", "注册账号"));
        btn.setOnClickListener(v -> doLogin());
    }

    void doLogin() {
        // Only the username is trimmed, so leading or trailing spaces in the password are sent as
        // typed.
        final String u = etUser.getText().toString().trim(), p = etPass.getText().toString();
        // Input shorter than 2 characters for the username or 4 for the password stops here with a
        // toast, and no request is made.
        if (u.length() < 2) { U.toast("请输入用户名"); return; }
        if (p.length() < 4) { U.toast("请输入密码"); return; }
        // Disabling blocks duplicate submissions. Both callbacks restore the button text and
        // enabled state.
        btn.setEnabled(false); btn.setText("登录中…");
        Api.login(u, p, new Api.Cb() {
            @Override public void ok(JSONObject d) {
                btn.setEnabled(true); btn.setText("登 录");
                JSONObject us = d.optJSONObject("user");
                // With no user object, this falls back to uid 0, the typed username and an empty
                // avatar. A missing username field inside the object also falls back to the typed
                // name.
                U.saveLogin(d.optString("token"),
                        us == null ? 0 : us.optInt("uid"),
                        us == null ? u : us.optString("username", u),
                        us == null ? "" : us.optString("avatar"));
                U.toast("登录成功");
                finish();
            }
            @Override public void err(String m) { btn.setEnabled(true); btn.setText("登 录"); U.toast(m); }
        });
    }
}
