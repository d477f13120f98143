/*
 * STAND-IN for the one-click login SDK (a sign-in service, not rebuilt): the auth page's theme.
 * The stand-in's plain page uses the app's content view, the login button's listener, the
 * privacy text; the other settings are taken and not used.
 */
package com.cmic.sso.sdk.view;

import android.view.View;

public class AuthThemeConfig {
    public final View authContentView;
    public final LoginClickListener logBtnClickListener;
    public final String privacyText;

    AuthThemeConfig(Builder builder) {
        authContentView = builder.authContentView;
        logBtnClickListener = builder.logBtnClickListener;
        privacyText = builder.privacyText;
    }

    public static class Builder {
        private View authContentView;
        private LoginClickListener logBtnClickListener;
        private String privacyText;

        public Builder setAuthContentView(View view) {
            authContentView = view;
            return this;
        }

        public Builder setLogBtnClickListener(LoginClickListener listener) {
            logBtnClickListener = listener;
            return this;
        }

        /** The agreement text; "$$name$$" marks the operator's terms. */
        public Builder setPrivacyAlignment(String text, String clause1, String url1, String clause2, String url2,
                                           String clause3, String url3, String clause4, String url4) {
            // Only the $$ marks are dropped here and the clause names and links are ignored,
            // whereas the SDK shows the named clauses as links.
            privacyText = text.replace("$$", "");
            return this;
        }

        /**
         * In this stub these setters ignore their arguments and change nothing, whereas the SDK's
         * builder applies them to its auth page.
         */
        public Builder setNavColor(int color) {
            return this;
        }

        public Builder setPrivacyText(int size, int textColor, int clauseColor, boolean center, boolean bold) {
            return this;
        }

        public Builder setCheckBoxImgPath(String checked, String unchecked, int width, int height) {
            return this;
        }

        public Builder setStatusBar(int color, boolean lightColor) {
            return this;
        }

        public Builder setAppLanguageType(int type) {
            return this;
        }

        public Builder setAuthPageWindowMode(int width, int height) {
            return this;
        }

        public Builder setLogBtn(int width, int height) {
            return this;
        }

        public Builder setLogBtnImgPath(String path) {
            return this;
        }

        public Builder setNumberColor(int color) {
            return this;
        }

        public Builder setNumberSize(int size, boolean bold) {
            return this;
        }

        public Builder setCheckTipText(String text) {
            return this;
        }

        public Builder setThemeId(int themeId) {
            return this;
        }

        public AuthThemeConfig build() {
            return new AuthThemeConfig(this);
        }
    }
}
