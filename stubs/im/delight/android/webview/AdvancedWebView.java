// Stand-in for the AdvancedWebView library (not served): a WebView that reports page start, finish
// and error to its listener and opens a picker for a page's file input. Only the members that the
// app uses, under the names that it calls.
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

public class AdvancedWebView extends WebView {

    /** Page events; the stand-in never calls e() or h(). */
    public interface Listener {
        void onPageError(String description, String failingUrl);

        void onPageStarted(String url);

        void onPageFinished(String url);

        void e();

        void h();
    }

    /** The activity that starts the file picker. */
    public WeakReference<Activity> mActivity;
    public Listener mListener;
    /** Callbacks of a page's file input, single file or several, until the picker answers. */
    public ValueCallback<Uri> mFileUploadCallbackFirst;
    public ValueCallback<Uri[]> mFileUploadCallbackSecond;
    /** Request code of the file picker. */
    public int mRequestCodeFilePicker;

    /**
     * The library's constructor also takes mActivity from an Activity context, turns on JavaScript
     * and installs its own WebViewClient and WebChromeClient. This one only calls WebView, so
     * mActivity stays null until it is set, and mListener hears nothing until setWebViewClient is
     * called.
     */
    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setWebViewClient(final WebViewClient client) {
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (mListener != null) mListener.onPageStarted(url);
                client.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mListener != null) mListener.onPageFinished(url);
                client.onPageFinished(view, url);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (mListener != null) mListener.onPageError(description, failingUrl);
                client.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return client.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    @Override
    public void setWebChromeClient(final WebChromeClient client) {
        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (client.onShowFileChooser(view, callback, params)) return true;
                mFileUploadCallbackSecond = callback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params != null && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                mActivity.get().startActivityForResult(Intent.createChooser(intent, null), mRequestCodeFilePicker);
                return true;
            }
        });
    }
}
