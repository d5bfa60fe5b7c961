/*
 * Builds a screen in code that shows a centered title above a WebView filling the rest of the
 * height. actionStart puts the title and URL into Intent extras, and onCreate reads them back
 * under the same two keys, so both must use the same constants.
 */
package com.valvario.school;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a web page (e.g. the privacy policy) under its title.
 */
public class MainWebViewActivity extends AppCompatActivity {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_URL = "url";

    public static void actionStart(Context context, String title, String url) {
        Intent intent = new Intent(context, MainWebViewActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Neither extra is checked; a missing title gives null, which setText shows as empty text.
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String url = getIntent().getStringExtra(EXTRA_URL);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // 12 dp converted to pixels for this screen's density, e.g. 36 px at density 3.0, and used
        // as the padding on all four sides of the title.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        TextView tvTitle = new TextView(this);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setPadding(padding, padding, padding, padding);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        tvTitle.setText(title);
        root.addView(tvTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        WebView webView = new WebView(this);
        // Links and redirects stay inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        // Height 0 with weight 1 gives the WebView all the height left under the title row.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(root);
        // Loading starts only after the view tree has been set as the content.
        webView.loadUrl(url);
    }
}
