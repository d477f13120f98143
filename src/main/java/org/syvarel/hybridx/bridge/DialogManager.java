/*
 * Shows native dialogs, toasts and loading indicators when the web page asks for them, and reports
 * the user's choice back to the page. handleAction reads the parameters for each action and hands
 * them to a post method, which queues the matching show method on the WebView's UI thread. The
 * dialog listeners then build a one-shot JavaScript call to the page-supplied callback name and
 * run it with evaluateJavascript. Plain loading is passed on to the host callback, while the modal
 * progress dialog is kept in progressDialog so that a later hide call can close it.
 */
package org.syvarel.hybridx.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.syvarel.hybridx.HybridBridge;
import org.syvarel.hybridx.IdRes;
import org.syvarel.hybridx.LayoutIds;
import org.syvarel.hybridx.StringRes;

/**
 * 原生组件 - 模态对话框操作管理
 */
public class DialogManager extends HandlerBase {

    /**
     * The one modal loading dialog this manager owns, or null. Only showModalLoading sets it and
     * only the show and hide methods clear it, so at most one such dialog is tracked at a time.
     */
    private ProgressDialog progressDialog = null;

    public DialogManager(Activity activity, WebView webView, HybridBridge.HostCallback callback) {
        super(activity, webView, callback);
    }

    @Override
    public void handleAction(String action, JSONObject params){
        // Unknown actions fall through every branch and are ignored. Only showLoading, hideLoading
        // and hideModalLoading run without params; every other action returns early when params is
        // null.
        if ("toast".equals(action)) {
            if (params == null) {
                return;
            }
            String message = params.optString("message");
            // A missing duration defaults to Toast.LENGTH_SHORT; showToast later maps any value
            // other than LENGTH_LONG back to short.
            int duration = params.optInt("duration", Toast.LENGTH_SHORT);
            postToast(message, duration);
        }
        else if ("alert".equals(action)) {
            if (params == null) {
                return;
            }
            String message = params.optString("message");
            String callback = params.optString("callback");
            postAlert(message, callback);
        }
        else if ("confirm".equals(action)) {
            if (params == null) {
                return;
            }
            String message = params.optString("message");
            String callback = params.optString("callback");
            postConfirm(message, callback);
        }
        else if ("prompt".equals(action)) {
            if (params == null) {
                return;
            }
            // A missing type defaults to 1, the layout with one prefilled input; see showPrompt
            // for types 2 and 3.
            int dialogType = params.optInt("type", 1);
            String text = params.optString("text");
            String callback = params.optString("callback");
            postPrompt(dialogType, text, callback);
        }
        else if ("choose".equals(action)) {
            if (params == null) {
                return;
            }
            String title = params.optString("title");
            JSONArray items = params.optJSONArray("items");
            String callback = params.optString("callback");
            postChoose(title, items, callback);
        }
        else if ("showLoading".equals(action)) {
            postShowLoading();
        }
        else if ("hideLoading".equals(action)) {
            postHideLoading();
        }
        else if ("showModalLoading".equals(action)) {
            if (params == null) {
                return;
            }
            String message = params.optString("message");
            // optBoolean defaults to false, so the modal loading dialog has no Cancel button
            // unless the page asks for one.
            boolean cancelable = params.optBoolean("cancelable");
            String callback = params.optString("callback");
            postModalLoading(message, cancelable, callback);
        }
        else if ("hideModalLoading".equals(action)) {
            postHideModalLoading();
        }
    }

    private void postToast(String message, int duration) {
        if (webView == null) {
            return;
        }
        // View.post runs the lambda on the UI thread, where the dialog and toast views must be
        // built. With no WebView, the request is dropped.
        webView.post(
               () -> showToast(duration, message)
        );
    }

    private void postAlert(String message, String callback) {
        if (webView == null) {
            return;
        }
        webView.post(
                () -> showAlert(message, callback)
        );
    }

    private void postConfirm(String message, String callback) {
        if (webView == null) {
            return;
        }
        webView.post(
                () -> showConfirm(message, callback)
        );
    }

    private void postPrompt(int dialogType, String text, String callback) {
        if (webView == null) {
            return;
        }
        webView.post(
                () -> showPrompt(dialogType, text, callback)
        );
    }

    private void postChoose(String title, JSONArray items, String callback) {
        if (webView == null) {
            return;
        }
        // The argument order changes here: showChoose takes items first and title second.
        webView.post(
                () -> showChoose(items, title, callback)
        );
    }

    private void postShowLoading() {
        if (webView != null) {
            webView.post(
                    () -> showLoadingView()
            );
        }
    }

    private void postHideLoading() {
        if (webView != null) {
            webView.post(
                    () -> hideLoadingView()
            );
        }
    }

    private void postModalLoading(String message, boolean cancelable, String callback) {
        if (webView == null) {
            return;
        }
        webView.post(
                () -> showModalLoading(message, cancelable, callback)
        );
    }

    private void postHideModalLoading() {
        if (webView == null) {
            return;
        }
        webView.post(
                () -> hideModalLoading()
        );
    }

    /**
     * Assumes the Activity is still alive. A finishing Activity gets no toast, because by the time
     * the posted task runs it may be gone.
     */
    private void showToast(int length, String message) {
        if(activity == null || activity.isFinishing()){
            return;
        }
        int duration = Toast.LENGTH_SHORT;
        // Only LENGTH_LONG is passed through. Any other number, for example 5 or -1, stays
        // LENGTH_SHORT.
        switch (length) {
            case Toast.LENGTH_LONG:
                duration = Toast.LENGTH_LONG;
                break;
        }
        //创建并显示一个弹出式窗口 - Toast视图
        Toast toast = Toast.makeText(activity, message, duration);
        // 设置窗口位置
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void showAlert(String message, final String callback) {
        if(activity == null || activity.isFinishing()){
            return;
        }
        // 使用Android原生 - Alert Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(StringRes.alertTitle));
        builder.setMessage(message);
        // The OK button cancels rather than dismisses, so pressing OK, pressing back and touching
        // outside the dialog all go through the same cancel listener and call the callback exactly
        // once.
        builder.setNegativeButton(activity.getString(StringRes.ok), (dialog, which) -> dialog.cancel());
        builder.setOnCancelListener(
                dialog -> runCancelCallback(callback, dialog)
        );
        builder.show();
    }

    /**
     * Builds a script that calls the callback with no arguments and then sets it to undefined, so
     * the page function runs at most once. For callback "done" the body is if(typeof
     * done==='function'){done();done=undefined;}. An empty or null name skips the script.
     */
    private void runCancelCallback(String callback, DialogInterface dialog) {
        dialog.dismiss();
        if (callback != null && !callback.isEmpty()) {
            String script = String.format("javascript:(function(){" +
                            "if(typeof %s ==='function'){%s();%s=undefined;}" +
                            "})();",
                    callback, callback, callback);
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * 显示选择对话框
     * @param items 选项
     * @param title 标题
     * @param callback 回调函数
     */
    private void showChoose(JSONArray items, String title, String callback) {
        // With no items, no dialog appears and the callback is never called.
        if(activity == null || activity.isFinishing() || items == null || items.length() == 0){
            return;
        }
        // 使用Android原生 - Alert Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        int size = items.length();
        String[] itemArray = new String[size];
        for (int i = 0; i < size; i++) {
            // optString turns non-string entries into their text form, and a missing entry becomes
            // an empty string, so every row gets a label.
            itemArray[i] = items.optString(i);
        }
        // An item tap reports true and the tapped index. The Cancel button, back and outside
        // touches all cancel the dialog, which reports false through the cancel listener instead.
        builder.setItems(itemArray, (dialog, which) -> runChooseCallback(callback, dialog, which));
        builder.setNegativeButton(activity.getString(StringRes.cancel), (dialog, which) -> dialog.cancel());
        builder.setOnCancelListener(
                dialog -> runChooseCancelCallback(callback, dialog)
        );
        builder.show();
    }

    private void runChooseCallback(String callback, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (callback != null && !callback.isEmpty()) {
            // Locale.US keeps %d in ASCII digits, so the index stays a valid JavaScript number
            // whatever the device's default locale. For example, tapping the third row gives
            // cb(true,2).
            String script = String.format(Locale.US, "javascript:(function(){" +
                            "if(typeof %s ==='function'){%s(true,%d);%s=undefined;}" +
                            "})();",
                    callback, callback, which, callback);
            webView.evaluateJavascript(script, null);
        }
    }

    private void runChooseCancelCallback(String callback, DialogInterface dialog) {
        dialog.dismiss();
        if (callback != null && !callback.isEmpty()) {
            String script = String.format(Locale.US, "javascript:(function(){" +
                            "if(typeof %s ==='function'){%s(false);%s=undefined;}" +
                            "})();",
                    callback, callback, callback);
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * 显示确认对话框
     * @param message 消息
     * @param callback 回调函数
     */
    private void showConfirm(String message, final String callback) {
        if(activity == null || activity.isFinishing()){
            return;
        }
        // 使用Android原生 - Alert Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(StringRes.confirmTitle));
        builder.setMessage(message);
        // With back and outside touches disabled, only the two buttons can close the dialog, so
        // the callback gets exactly one call, with true or false.
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getString(StringRes.ok), (dialog, which) -> runPositiveCallback(callback, dialog, which));
        builder.setNegativeButton(activity.getString(StringRes.cancel), (dialog, which) -> runNegativeCallback(callback, dialog, which));
        builder.show();
    }

    private void runPositiveCallback(String callback, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (callback != null && !callback.isEmpty()) {
            String script = String.format("javascript:(function(){" +
                            "if(typeof %s ==='function'){%s(true);%s=undefined;}" +
                            "})();",
                    callback, callback, callback);
            webView.evaluateJavascript(script, null);
        }
    }

    private void runNegativeCallback(String callback, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (callback != null && !callback.isEmpty()) {
            String script = String.format("javascript:(function(){" +
                            "if(typeof %s ==='function'){%s(false);%s=undefined;}" +
                            "})();",
                    callback, callback, callback);
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * 显示输入提示框
     * @param dialogType 对话框类型
     * @param text 默认文字
     * @param callback 回调函数
     */
    private void showPrompt(int dialogType, String text, final String callback) {
        if(activity == null || activity.isFinishing()){
            return;
        }
        View promptView = null;
        EditText promptFirstInput = null;
        EditText promptSecondInput = null;
        // Type 1 prefills its single input with text. Type 2 fills only the second input slot and
        // ignores text. Type 3 has two inputs and prefills only the first. Any other type gets no
        // custom view, just the title.
        if (dialogType == 1) {
            promptView = LayoutInflater.from(activity).inflate(LayoutIds.promptLayoutDefault, null);
            promptFirstInput = promptView.findViewById(IdRes.promptInput);
            promptFirstInput.setText(text);
        }
        else if (dialogType == 2) {
            promptView = LayoutInflater.from(activity).inflate(LayoutIds.promptLayoutSingle, null);
            promptSecondInput = promptView.findViewById(IdRes.promptSingleInput);
        }
        else if (dialogType == 3) {
            promptView = LayoutInflater.from(activity).inflate(LayoutIds.promptLayoutDouble, null);
            promptFirstInput = promptView.findViewById(IdRes.promptFirstInput);
            promptFirstInput.setText(text);
            promptSecondInput = promptView.findViewById(IdRes.promptSecondInput);
        }
        // 使用Android原生 - Alert Dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(StringRes.promptTitle));
        // Buttons exist only when a callback is given. Without one, the dialog stays cancelable
        // and has no buttons, so the user closes it with back or an outside touch and nothing is
        // reported.
        if (callback != null && !callback.isEmpty()) {
            builder.setCancelable(false);
            // Copies into effectively final locals, because the lambda below cannot capture
            // variables that the branches above may reassign.
            EditText finalFirstInput = promptFirstInput;
            EditText finalSecondInput = promptSecondInput;
            builder.setPositiveButton(activity.getString(StringRes.ok), (dialog, which) -> runPromptCallback(finalFirstInput, finalSecondInput, callback, dialog, which));
            builder.setNegativeButton(activity.getString(StringRes.cancel), (dialog, which) -> runPromptCancelCallback(callback, dialog, which));
        }
        AlertDialog promptDialog = builder.create();
        if(promptView != null) {
            // The inflated view is attached after create(), on the AlertDialog itself, so it
            // appears under the title and above the buttons.
            promptDialog.setView(promptView);
        }
        promptDialog.show();
    }

    private void runPromptCallback(EditText firstInput, EditText secondInput, String callback, DialogInterface dialog, int which) {
        dialog.dismiss();
        // Passes true and both input texts as single-quoted JS strings. An absent input becomes an
        // empty string; for example, type 2 with "abc" typed gives cb(true,'','abc'). The callback
        // name is not checked here, because this listener is only added when the name is
        // non-empty.
        String script = String.format("javascript:(function(){" +
                        "if(typeof %s ==='function'){%s(true,'%s','%s');%s=undefined;}" +
                        "})();",
                callback, callback,
                escapeJsString(firstInput != null ? firstInput.getText().toString() : null),
                escapeJsString(secondInput != null ? secondInput.getText().toString() : null),
                callback);
        webView.evaluateJavascript(script, null);
    }

    /**
     * 转义用户输入，使其可安全放入单引号包围的JS字符串中
     */
    private static String escapeJsString(String value) {
        // Null, meaning an input this prompt type lacks, becomes an empty string so the script
        // always has two arguments.
        if (value == null) {
            return "";
        }
        // Backslashes are doubled first, so that the backslashes added for quotes and line breaks
        // are not doubled again. For example, it's becomes it\'s and a\b becomes a\\b.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

    private void runPromptCancelCallback(String callback, DialogInterface dialog, int which) {
        dialog.dismiss();
        String script = String.format("javascript:(function(){" +
                        "if(typeof %s ==='function'){%s(false);%s=undefined;}" +
                        "})();",
                callback, callback, callback);
        webView.evaluateJavascript(script, null);
    }

    /**
     * 显示正忙提示框
     */
    private void showLoadingView() {
        if(activity == null || activity.isFinishing()){
            return;
        }
        // Normal loading is drawn by the host; this manager only forwards the request. It needs no
        // params and keeps no state.
        hostCallback.onLoadingShow();
    }

    /**
     * 关闭正忙提示框
     */
    private void hideLoadingView() {
        if(activity == null || activity.isFinishing()){
            return;
        }
        hostCallback.onLoadingHide();
    }

    /**
     * 显示模态加载框
     */
    private void showModalLoading(String message, boolean cancelable, String callback) {
        if(activity == null || activity.isFinishing()){
            return;
        }
        // A new request replaces any visible modal loading dialog, so repeated show calls never
        // stack dialogs.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(activity.getString(StringRes.alertTitle));
        progressDialog.setMessage(message);
        // Back and outside touches never close this dialog. The cancelable flag only decides
        // whether a Cancel button is added, and that button runs the callback with no arguments.
        progressDialog.setCancelable(false);
        if (cancelable) {
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(StringRes.cancel),
                    (dialog, which) -> runAlertCallback(callback, dialog, which));
        }
        progressDialog.show();
    }

    private void runAlertCallback(String callback, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (callback != null && !callback.isEmpty()) {
            String script = String.format("javascript:(function(){" +
                            "if(typeof %s ==='function'){%s();%s=undefined;}" +
                            "})();",
                    callback, callback, callback);
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * 隐藏模态加载框
     */
    private void hideModalLoading() {
        if(activity == null || activity.isFinishing()){
            return;
        }
        // Does nothing if no dialog was shown or it has already closed, for example through its
        // own Cancel button.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public String invoke(String action, JSONObject params) {
        // This manager answers no synchronous calls; every action is handled through handleAction.
        return null;
    }
}
