/*
 * Wraps a full-size WebView with JavaScript and DOM storage enabled. Link navigation is blocked
 * once the user has lifted a finger on the page since the last loadUrl. PageClient reads the
 * shared touched flag and reports load errors to the VideoActionListener, which must be set before
 * any page fails. FullscreenChromeClient shows web fullscreen content in a black layer on the
 * Activity's decor view and removes it when asked, so the context passed in must be an Activity.
 */
package media.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class BrowserView extends LinearLayout {

	private Context context;
	private WebView webView;
	private PageClient pageClient;
	private FullscreenChromeClient chromeClient;
	private VideoActionListener listener;
	
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	public BrowserView(Context context) {
		super(context);
		this.context = context;
		
		// 전체 화면
		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// 웹뷰
		webView = new WebView(context);
		webView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		addView(webView);

        // 페이지 로딩 처리
        pageClient = new PageClient();
        webView.setWebViewClient(pageClient);

        // 전체화면 처리
        chromeClient = new FullscreenChromeClient();
        webView.setWebChromeClient(chromeClient);

        // 웹뷰 옵션 설정
        webView.setInitialScale(1);
        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setSaveFormData(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setDomStorageEnabled(true);

        // 스크롤바 설정
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        // 터치 플래그 적용
        webView.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ( event.getAction() == MotionEvent.ACTION_UP) {
                    touched = true;
                }
                // Returning false leaves the event to the WebView, so scrolling and taps still
                // work; the listener only sets the flag on a finger lift.
                return false;
            }
        });
	}

	public void loadUrl(String url) {
		// Reset before each load, so the new page's own redirects are allowed until the next
		// touch.
		touched = false;
		webView.loadUrl(url);
	}
	
	/**
	 * Stops loading and blanks the page before destroying it; the WebView must not be used
	 * afterwards.
	 */
	public void destroyWebView() {
        webView.stopLoading();
        webView.loadUrl("about:blank");
        webView.destroy();
	}

    // 오류 및 URL 이동 처리
    class PageClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the navigation. Before any touch, the default handling lets
            // the WebView load the URL itself.
            if (touched) { // 터치 후에는 이동 차단
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        /**
         * Notifies the listener before the default handling runs.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            listener.onAction();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Shared by the touch listener, loadUrl and PageClient. It is true from the first finger lift
     * after a load until the next loadUrl.
     */
    private boolean touched = false;

    // 전체 화면 처리
    class FullscreenChromeClient extends WebChromeClient {

        private View customView;
        private CustomViewCallback callback;
        private FrameLayout customContainer;
        private final FrameLayout.LayoutParams matchParams =
                new FrameLayout.LayoutParams(-1, -1);

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Marks every console message as handled, so none reach the log.
            return true;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Nothing to hide when no fullscreen view is shown.
            if (customView == null) return;

            webView.setVisibility(View.VISIBLE);

            FrameLayout decor = (FrameLayout) ((Activity) context).getWindow().getDecorView();
            decor.removeView(customContainer);
            customContainer = null;
            customView = null;
            // The callback saved when the view was shown is told the view is gone.
            callback.onCustomViewHidden();

        }

        @SuppressLint("InlinedApi")
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The requested orientation is ignored; both overloads share one path.
            onShowCustomView(view, callback);
        }

        @SuppressLint("InlinedApi")
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one fullscreen view is shown at a time. A second request is refused by telling
            // its callback at once that the view is hidden.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            FrameLayout decor = (FrameLayout) ((Activity) context).getWindow().getDecorView();
            customContainer = new BlackFrameLayout(context);
            customContainer.addView(view, matchParams);
            // Added to the decor view so it covers the whole window, including this layout.
            decor.addView(customContainer, matchParams);
            customView = view;
            this.callback = callback;
            super.onShowCustomView(view, callback);
        }
    }

    /**
     * Black backdrop for fullscreen content. It consumes every touch, so none reach the views
     * underneath.
     */
    private static class BlackFrameLayout extends FrameLayout {

        public BlackFrameLayout(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

	// 리스너
	public void setOnUrlViewerForVideoActionListener (VideoActionListener videoActionListener) {
		this.listener = videoActionListener;
	}

	// 인터페이스
	public interface VideoActionListener {
		public void onAction();
	}
}
