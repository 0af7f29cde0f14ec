/*
 * Hosts a WebView that loads either the register page or the flip book list for one user, with the
 * user id URL-encoded onto the address and the host possibly replaced by ServerAddress. Each
 * navigation passes through handleAction: velsazo: addresses become listener calls and are never
 * loaded, while other addresses load as usual. The mode given at construction fixes the page and
 * is read back by getWebTask.
 */
package app.velsazo;

import app.util.ServerAddress;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * The web pages shown over a screen: the register page at sign-in and the flip book store on the
 * board. A page tells the app what happened by opening a "velsazo:" address:
 * velsazo://close, velsazo://registered?id=ID or velsazo://open?link=URL&id=VELSAZO_ID.
 */
public class VelsaZoView extends FrameLayout {
	public enum VelsaZoMode { FLIP_BOOK, REGISTER }

	public interface VelsaZoActionListener {
		void onClose();
		void onOpenLink(String link, int velsazoId);
	}

	public interface RegisterActionListener {
		void onClose();
		void onRegistered(String id);
	}

	private static final String REGISTER_PAGE = "https://login-server.example/edu_register.asp?user_id=";
	private static final String FLIP_BOOK_PAGE = "https://app.lecture-service.example/process/VelsaZoList.asp?user_id=";

	private final VelsaZoMode webTask;
	private final WebView webView;
	private VelsaZoActionListener velsaZoListener;
	private RegisterActionListener registerListener;

	@SuppressLint("SetJavaScriptEnabled")
	public VelsaZoView(Context context, VelsaZoMode mode, String userId) {
		super(context);
		webTask = mode;
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the address; false lets it load it
				// normally.
				return handleAction(Uri.parse(url));
			}
		});
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		String page = mode == VelsaZoMode.REGISTER ? REGISTER_PAGE : FLIP_BOOK_PAGE;
		// A null user id becomes an empty value, so the page still loads with nothing after
		// user_id=.
		webView.loadUrl(ServerAddress.of(page) + Uri.encode(userId == null ? "" : userId));
	}

	/**
	 * Every velsazo: address is consumed, even an unknown action or one whose listener is unset,
	 * so none of them is ever loaded.
	 */
	private boolean handleAction(Uri uri) {
		if (!"velsazo".equals(uri.getScheme()))
			return false;
		String action = uri.getHost();
		// Close goes to whichever listeners are set, so it works in either mode.
		if ("close".equals(action)) {
			if (registerListener != null)
				registerListener.onClose();
			if (velsaZoListener != null)
				velsaZoListener.onClose();
		} else if ("registered".equals(action) && registerListener != null) {
			registerListener.onRegistered(uri.getQueryParameter("id"));
		} else if ("open".equals(action) && velsaZoListener != null) {
			String id = uri.getQueryParameter("id");
			// A missing id is passed as -999; a present one is read as a decimal int, so id=12
			// gives 12.
			velsaZoListener.onOpenLink(uri.getQueryParameter("link"), id == null ? -999 : Integer.parseInt(id));
		}
		return true;
	}

	public void setOnVelsaZoActionListener(VelsaZoActionListener listener) {
		velsaZoListener = listener;
	}

	public void setOnRegisterActionListener(RegisterActionListener listener) {
		registerListener = listener;
	}

	public VelsaZoMode getWebTask() {
		return webTask;
	}

	public void destroy() {
		// Loading is stopped before the WebView is freed, and the view is unusable afterwards.
		webView.stopLoading();
		webView.destroy();
	}
}
