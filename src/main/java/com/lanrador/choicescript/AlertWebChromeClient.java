/*
 * Shows each JavaScript alert() from the page as a native dialog titled with the app's name.
 */
package com.lanrador.choicescript;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.lanrador.werewolves2.R;

public class AlertWebChromeClient extends WebChromeClient {
    private final Context context;

    public AlertWebChromeClient(Context context, ChoiceScriptActivity activity) {
        this.context = context;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // The dialog is not cancelable, so OK is the only way out and it always confirms the
        // result. Returning true tells the WebView that the alert is handled here, and the script
        // stays paused until confirm is called.
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .show();
        return true;
    }
}
