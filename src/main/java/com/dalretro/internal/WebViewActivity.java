/*
 * Abstract Activity that hosts a full-screen WebView and lets the loaded page call back into
 * native code. onCreate builds the view, loads initialPath and shows a progress dialog until the
 * page finishes loading, then makes the WebView visible; a load error instead shows a dialog that
 * ends the activity. Script calls AB.doCommand with a URL string, which is parsed into a host name
 * and a query map, then run on the UI thread by finding a public method of that name taking a Map
 * on the CommandHandler. In the other direction, setProfile, showMessage and showPage call page
 * functions through javascript: URLs, and showPage keeps one level of page history for the
 * subclass's showPreviousPage.
 */
package com.dalretro.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import com.dalretro.core.Session;
import com.dalretro.util.Escaper;

public abstract class WebViewActivity extends Activity {

	/**
	 * Created in onCreate, so setProfile, showMessage and showPage must not run before then.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected WebView webView = null;
	private ProgressDialog progressDialog;
	private FrameLayout contentFrame;
	private CommandHandler commandHandler;
	/**
	 * Holds the page name last set by showPage or setInitialPage; previousPage holds the value it
	 * replaced.
	 */
	protected String initialPage;
	protected String previousPage;
	private String initialPath;

	static final FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(
	ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	private final class PageEventClient extends WebViewClient {

		@Override
		public final void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			hideProgress();
			webView.setVisibility(View.VISIBLE);
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap icon) {
			super.onPageStarted(view, url, icon);

		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean command = false;
			if (url.toLowerCase().startsWith("AB:".toLowerCase())) {
				command = true;
			}
			return command;
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description,
		String failingUrl) {
			Log.e("[DalreTro]", "WEBVIEW_ACTIVITY" + "Received error" + errorCode
			+ " for url:" + failingUrl);
			final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
			builder.setTitle("Network Problem");
			builder.setMessage("Can't not access the network, please try again")
			.setCancelable(false)
			.setNegativeButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					WebViewActivity.this.finish();
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
			// Stopping and clearing are guarded separately, so a failure in one still lets the
			// other run and the error page load.
			try {
				view.stopLoading();
			} catch (final Exception e) {
				Log.e("[DalreTro]",
				"WEBVIEW_ACTIVITY Could not stop loading: " + e.getMessage());
			}
			try {
				view.clearView();
			} catch (final Exception e) {
				Log.e("[DalreTro]",
				"WEBVIEW_ACTIVITY Could not clear WebView: " + e.getMessage());
			}
			String strErrorHTML = "<html><body style='background-image: -webkit-gradient(radial, center center, 0, center center, 501, color-stop(0, #FFFFFF), color-stop(1, #00A3EF));'></body></html>";
			// The markup is percent-encoded because loadData reads its content as URL data, where
			// the '#' in the colours would otherwise start a fragment.
			view.loadData(Uri.encode(strErrorHTML), "text/html", "UTF-8");
		}

	}

	private ParsedCommand parseCommand(Uri requestUri) {
		ParsedCommand command = null;
		try {
			String methodName = requestUri.getHost().replaceFirst("/", "");
			List<NameValuePair> params = URLEncodedUtils.parse(
			new URI(requestUri.toString().trim()), "UTF-8");
			Map<String, String> paramsMap = new HashMap<String, String>();
			for (NameValuePair param : params) {
				paramsMap.put(param.getName(), param.getValue());
			}
			command = new ParsedCommand(methodName, paramsMap);
		} catch (Exception e) {
			Log.e("[DalreTro]", "WEBVIEW_ACTIVITY" + "Exception handling command: "
			+ requestUri.toString() + " - " + e.getMessage());
		}
		return command;
	}

	/**
	 * Holds the method name and parameter map produced by parseCommand.
	 */
	private final class ParsedCommand {
		private String name;
		private Map<String, String> params;

		public ParsedCommand(String name, Map<String, String> params) {
			super();
			this.name = name;
			this.params = params;
		}

		public final String getName() {
			return name;
		}

		public final Map<String, String> getParams() {
			return params;
		}

	}

	/**
	 * Exposed to page script as "AB" in onCreate; WebView runs interface methods off the UI
	 * thread, so the work is posted with runOnUiThread.
	 */
	public class WebCommandBinder {
		@JavascriptInterface
		public void doCommand(final String command) {
			runOnUiThread(new Runnable() {
				public void run() {
					Uri requestUri = Uri.parse(command);
					final ParsedCommand parsedCommand = parseCommand(requestUri);
					// A null parsedCommand or commandHandler ends up in the generic catch below
					// and is only logged; getMethod matches only a public method whose single
					// parameter is declared exactly as Map.
					try {
						// The command name selects a public method of the handler taking the parameter map
						final Method m = commandHandler.getClass().getMethod(parsedCommand.getName(),
						Map.class);
						m.invoke(commandHandler, parsedCommand.getParams());
					} catch (final NoSuchMethodException nsme) {
						Log.e("[DalreTro]",
						"WEBVIEW_ACTIVITY" + "NoSuchMethodException handling command : "
						+ requestUri.toString() + " - " + nsme.getMessage());
					} catch (final Exception ex) {
						Log.e("[DalreTro]", "WEBVIEW_ACTIVITY"
						+ "Exception handling command: " + requestUri.toString() + " - "
						+ ex.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Dismisses only while showing, so the repeated calls from onPageFinished and the back key do
	 * nothing extra.
	 */
	protected void hideProgress() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Declares no methods: commands are matched by reflection against whatever public methods the
	 * implementing class has.
	 */
	public interface CommandHandler {

	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage("Loading...");
		// Must run before addContentView below, because Android accepts window features only
		// before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		contentFrame = new FrameLayout(this);
		final LinearLayout rootLayout = new LinearLayout(this);
		webView = new WebView(this);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new PageEventClient());
		webView.setWebChromeClient(new WebChromeClient() {

			// Returns true without creating a WebView or sending resultMsg.
			@Override
			public final boolean onCreateWindow(final WebView view, final boolean dialog,
			final boolean userGesture, final Message resultMsg) {
				return true;
			}

			@SuppressWarnings("deprecation")
			@SuppressLint("JavascriptInterface")
			@Override
			public final boolean onJsAlert(final WebView view, final String url,
			final String message, final android.webkit.JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		// Cache mode off plus clearing the cache makes each load fetch pages afresh.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.clearCache(true);
		webView.addJavascriptInterface(new WebCommandBinder(), "AB");
		// initialPath is read here, so a subclass must call setInitialPath before super.onCreate.
		webView.loadUrl(initialPath);
		webView.setLayoutParams(fullScreenParams);
		webView.setVisibility(View.INVISIBLE);
		webView.setBackgroundColor(Color.parseColor("#000000"));
		rootLayout.setPadding(0, 0, 0, 0);
		rootLayout.addView(webView);
		contentFrame.addView(rootLayout);
		addContentView(contentFrame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.MATCH_PARENT));
		showProgress();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When showPreviousPage handles the back key, super.onKeyDown is skipped and the
		// Activity's default back handling does not run; otherwise the key goes to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (showPreviousPage()) {
				hideProgress();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true when the subclass has navigated back within the page.
	 */
	protected abstract boolean showPreviousPage();

	protected void setCommandHandler(CommandHandler commandHandler) {
		this.commandHandler = commandHandler;
	}

	protected void setInitialPage(String initialPage) {
		this.initialPage = initialPage;
	}

	protected void setInitialPath(String initialPath) {
		this.initialPath = initialPath;
	}

	/**
	 * The device guid is inserted as is and signed goes in as the quoted string 'true' or 'false',
	 * unlike the bare booleans passed by showMessage.
	 */
	protected void setProfile(boolean isAuthenticated) {
		webView.loadUrl("javascript:setProfile("
		+ "{'device_guid':'"
		+ Session.getInstance().getDeviceGuid()
		+ "',"
		+ "'signed': '"
		+ Boolean.toString(isAuthenticated)
		+ "', 'username': '"
		+ Escaper.escape(Session.getInstance().getUsername()) + "'});");
	}

	protected void showMessage(String message, boolean isAchievementMessage, String imageUrl,
	boolean signed) {
		// Text arguments are escaped and single-quoted; the two booleans are passed as bare
		// literals.
		webView.loadUrl("javascript:showMessage('" + Escaper.escape(message) + "', "
		+ Boolean.toString(isAchievementMessage) + ", '" + Escaper.escape(imageUrl) + "', "
		+ Boolean.toString(signed) + ");");
	}

	protected void showProgress() {
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * Only one level is kept: showPage("a") then showPage("b") leaves previousPage "a" and
	 * initialPage "b".
	 */
	protected void showPage(String pageName) {
		previousPage = initialPage;
		initialPage = pageName;
		webView.loadUrl("javascript:showPage('" + Escaper.escape(pageName) + "');");
	}

}
