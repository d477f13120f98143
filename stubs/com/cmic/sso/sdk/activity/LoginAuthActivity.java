/*
 * STAND-IN for the one-click login SDK's auth page (a sign-in service, not rebuilt): the app's
 * content view, the privacy text and a login button; see AuthnHelper.
 */
package com.cmic.sso.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.view.AuthThemeConfig;

public class LoginAuthActivity extends Activity {
    private AuthnHelper helper;
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = AuthnHelper.getInstance(this);
        AuthThemeConfig theme = helper.getAuthThemeConfig();
        // This stub's page holds only the app's content view, the privacy text and a plain Login
        // button; the SDK's own page also shows the masked phone number.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (theme != null) {
            root.setBackgroundColor(0xFFFFFFFF);
            View content = theme.authContentView;
            if (content != null) {
                if (content.getParent() != null) {
                    ((ViewGroup) content.getParent()).removeView(content);
                }
                root.addView(content);
            }
            TextView privacy = new TextView(this);
            privacy.setText(theme.privacyText);
            root.addView(privacy);
        }
        Button login = new Button(this);
        login.setText("Login");
        login.setOnClickListener(v -> {
            answered = true;
            helper.onLogin(this);
        });
        root.addView(login);
        setContentView(root);
        helper.onPageIn(this);
    }

    @Override
    public void onBackPressed() {
        if (!answered) {
            helper.onCancel();
        }
        super.onBackPressed();
    }
}
