/*
 * Lets the user search for a song title or type a web address, browse the result in an embedded
 * WebView and hand the chosen page back to the calling activity. onCreate reads orientation, saved
 * WebView state, URL, scroll offset and zoom from intent extras, and the set-overlay button writes
 * the same keys into its result intent before finishing. MyWebView holds the progress bar, loading
 * text and notice view that its WebViewClient shows or hides as pages start and finish, plus the
 * pending scroll offset and the last zoom scale. Back handling is split between onKeyDown, which
 * arms a one-second exit timer, and onKeyUp, which cancels it and steps back in history.
 */
package com.brirobex.SoloAir;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.File;
import java.lang.reflect.Method;

public class WebActivity extends BaseActivity {

	/**
	 * Found by id in the layout, so the layout must declare that view as MyWebView or the cast
	 * fails.
	 */
	private MyWebView webView;
	private EditText songTitleEdit;
	private Button setOverlayButton;
	/**
	 * Set by a Back press while history exists and cleared by any Back release; volatile because
	 * the timer thread started in onKeyDown reads it after its one-second sleep.
	 */
	private volatile boolean exitPending;
	// The down time of the press that set exitPending, so a timer only exits for its own press.
	private volatile long exitPressTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_search);

		Intent intent = getIntent();

		// The caller chooses the orientation; without the extra the activity is locked to
		// portrait.
		boolean inLandscapeMode = intent.getBooleanExtra(
				"com.brirobex.Solo.InLandscapeMode", false);
		setRequestedOrientation(inLandscapeMode ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		webView = (MyWebView) findViewById(R.id.www);

		final View searchButton = findViewById(R.id.song_search_btn);
		searchButton.setOnClickListener(new SearchClickListener());

		songTitleEdit = (EditText) findViewById(R.id.song_title_edit);
		songTitleEdit.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean result = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchButton.performClick();
					result = true;
				}

				return result;
			}

		});

		View cancelButton = findViewById(R.id.song_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		TextView noticeView = (TextView) findViewById(R.id.www_notice);
		noticeView.setVisibility(View.VISIBLE);
		webView.setNoticeView(noticeView);
		// Until a page loads only the notice shows; onPageStarted in MyWebView later hides the
		// notice and reveals the WebView.
		webView.setVisibility(View.INVISIBLE);

		Bundle b = intent.getBundleExtra("com.brirobex.Solo.Overlay");
		if (b != null) {
			// Restored only when the caller supplied a bundle; the set-overlay result carries one
			// under this same key.
			webView.restoreState(b);
		}
		try {
			File picture = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/Solo/overlay");
			// Uses the same external-storage path the set-overlay button writes to; any failure is
			// printed and the activity carries on without the picture.
			webView.restorePictureState(b, picture);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String url = intent.getStringExtra("com.brirobex.Solo.OverlayURL");
		if (url != null) {
			// A passed-in URL is loaded at once, so the page shows without waiting for
			// onPageStarted and the set-overlay button starts enabled.
			webView.loadUrl(url);
			webView.setVisibility(View.VISIBLE);
			noticeView.setVisibility(View.GONE);
		}

		/* scroll position applied once the page has finished loading */
		webView.setScrollPosition(intent.getIntExtra("overlay.scroll.x", 0),
				intent.getIntExtra("overlay.scroll.y", 0));

		// Defaults to 1, which setScale turns into an initial scale of 100 percent; a stored 0
		// leaves the initial scale untouched.
		webView.setScale(intent.getFloatExtra("overlay.zoom.scale", 1));

		setOverlayButton = (Button) findViewById(R.id.song_set_overlay);
		// Enabled only once there is a page to return: a passed-in URL here, or a search started
		// in SearchClickListener.
		setOverlayButton.setEnabled(url != null);
		setOverlayButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				// The result uses the same extra keys onCreate reads, so its extras can be fed
				// back to reopen the same page, position and zoom.
				intent.putExtra("com.brirobex.Solo.Overlay", b);
				intent.putExtra("com.brirobex.Solo.OverlayURL",
						webView.getUrl());
				intent.putExtra("overlay.scroll.x", webView.getScrollX());
				intent.putExtra("overlay.scroll.y", webView.getScrollY());
				// The last scale reported by onScaleChanged, or the scale passed in if the user
				// never zoomed.
				intent.putExtra("overlay.zoom.scale", webView.zoomScale);

				try {
					String solo = Environment.getExternalStorageDirectory()
							.getAbsolutePath() + "/Solo";
					File dir = new File(solo);
					if (!dir.exists()) {
						dir.mkdir();
					}
					File picture = new File(solo + "/overlay");
					// On API level 17 and above the wrapper does nothing, so the result then
					// carries only the URL, scroll and zoom.
					webView.savePictureState(b, picture);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The result must be set before finish so it is delivered to the caller.
				setResult(RESULT_OK, intent);
				finish();
			}

		});

		ProgressBar progressBar = (ProgressBar) findViewById(R.id.www_progress);
		// Progress bar and loading text start hidden and are handed to MyWebView, whose client
		// shows them on page start and hides them on page finish.
		progressBar.setVisibility(View.INVISIBLE);
		webView.setProgressBar(progressBar);

		TextView loadingView = (TextView) findViewById(R.id.loading_www);
		loadingView.setVisibility(View.INVISIBLE);
		webView.setLoadingView(loadingView);
	}

	@Override
	public void onResume() {
		super.onResume();

		TextView noticeView = (TextView) findViewById(R.id.www_notice);
		webView.setNoticeView(noticeView);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is intercepted only when the WebView has history; with no history the default
		// handling applies on key down and key up.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			/* holding Back for a second leaves the activity; a quick press navigates back */
			exitPending = true;
			// Example: a press with down time T arms the flag; releasing at T+300 ms clears it, so
			// the check at T+1000 does nothing, while holding past T+1000 finishes the activity. A
			// second press with down time T2 replaces exitPressTime, so the first timer no longer
			// matches and only the newer one can finish.
			final long pressTime = exitPressTime = event.getDownTime();
			// The flag is checked after 1000 ms. If no key-up has cleared it by then and no later
			// press has set it again, the activity finishes.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(1000);
						if (exitPending && exitPressTime == pressTime) {
							finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}).start();
			// Consuming the key down keeps the default Back handling from running while the press
			// is pending.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			/* navigate back on release and cancel the pending exit; without history Back leaves */
			exitPending = false;
			if (webView.canGoBack()) {
				// A quick press thus moves back one page on release rather than on press.
				webView.goBack();
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	private class SearchClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The whole input is lowercased, typed addresses included, before it is tested.
			String songTitle = songTitleEdit.getText().toString().toLowerCase();
			if (songTitle.length() > 0) {
				String url = songTitle;
				if (!songTitle.contains(".")) {
					/* plain titles are searched on ultimate-guitar.com */
					String search = "http://www.ultimate-guitar.com/search.php?title=";
					String params = "&page=1&order=myweight&type=300";
					url = search + Uri.encode(songTitle) + params;
				} else if (!songTitle.contains("://")) {
					url = "http://" + songTitle;
				}
				// Indicators show right away instead of waiting for onPageStarted; empty input
				// does nothing at all.
				webView.loadingView.setVisibility(View.VISIBLE);
				webView.progressBar.setVisibility(View.VISIBLE);
				webView.loadUrl(url);
				setOverlayButton.setEnabled(true);

				/* hide soft keyboard */
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Uses the edit field's window token to close the keyboard opened for typing the
				// title.
				imm.hideSoftInputFromWindow(songTitleEdit.getWindowToken(), 0);
			}
		}
	}

	/**
	 * WebView subclass that configures itself in every constructor and carries the views and
	 * values the activity wires in after inflation.
	 */
	public static class MyWebView extends WebView {

		public ProgressBar progressBar;
		public TextView loadingView, noticeView;
		/**
		 * Offset set once from the intent and never reset, so every page that finishes loading
		 * scrolls there when either value is nonzero.
		 */
		public int scrollX, scrollY;
		/**
		 * Zero means no scale has been set or reported yet.
		 */
		public float zoomScale = 0.000f;

		/**
		 * Starts true; when false, D-pad center, Enter and trackball press and release are
		 * consumed so they cannot follow links, while other input passes through.
		 */
		private boolean navigable = true;

		public MyWebView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initSettings();
		}

		public MyWebView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initSettings();
		}

		public MyWebView(Context context) {
			super(context);
			initSettings();
		}

		/* reflective wrapper for WebView.savePicture, skipped from API level 17 */
		public void savePictureState(Bundle b, File picture) {
			if (!AndroidVersion.isApiLevelAtLeast(17)) {
				try {
					// getMethod looks the method up by name and parameter types at run time; any
					// lookup or invocation failure is swallowed, so saving is best effort.
					Method method = WebView.class.getMethod("savePicture",
							Bundle.class, File.class);
					method.invoke(this, b, picture);
				} catch (Exception e) {
				}
			}
		}

		/* reflective wrapper for WebView.restorePicture, skipped from API level 17 */
		public void restorePictureState(Bundle b, File picture) {
			if (!AndroidVersion.isApiLevelAtLeast(17)) {
				try {
					// Same best-effort lookup as savePictureState; a failed restore leaves the
					// view as it was.
					Method method = WebView.class.getMethod("restorePicture",
							Bundle.class, File.class);
					method.invoke(this, b, picture);
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Runs from each constructor, so every instance gets zoom, wide viewport, JavaScript, the
		 * fixed user agent and the in-view client below.
		 */
		public void initSettings() {
			WebSettings settings = getSettings();

			/* allow the user to zoom */
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);

			settings.setUseWideViewPort(true);

			settings.setJavaScriptEnabled(true);

			/* present as a desktop browser */
			String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.6; rv:5.0) Gecko/20100101 Firefox/5.0";
			settings.setUserAgentString(userAgent);

			/* keep link navigation inside this WebView */
		    class WebPageClient extends WebViewClient {
		        @Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		            view.loadUrl(url);
		            // Returning true after loading the URL here keeps the system from handing the
		            // link to another app.
		            return true;
		        }
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Each view may still be null if a page starts before the activity calls the
					// matching setter.
					if (progressBar != null) {
						progressBar.setVisibility(View.VISIBLE);
					}
					if (loadingView != null) {
						loadingView.setVisibility(View.VISIBLE);
					}
					if (noticeView != null) {
						noticeView.setVisibility(View.GONE);
					}
					// Any page start makes the WebView visible, replacing the notice shown at
					// startup.
					setVisibility(View.VISIBLE);
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					if (progressBar != null) {
						progressBar.setVisibility(View.INVISIBLE);
					}
					if (loadingView != null) {
						loadingView.setVisibility(View.INVISIBLE);
					}
					// The stored offset is applied when x or y is nonzero.
					if (scrollX != 0 || scrollY != 0) {
						view.scrollTo(scrollX, scrollY);
					}
				}
				@Override
				public void onScaleChanged(WebView view, float oldScale, float newScale) {
					// Keeps the latest zoom so the set-overlay button can return it.
					zoomScale = newScale;
				}
		    }

			this.setWebViewClient(new WebPageClient());
		}

		public void setProgressBar(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		public void setLoadingView(TextView loadingView) {
			this.loadingView = loadingView;
		}

		public void setNoticeView(TextView noticeView) {
			this.noticeView = noticeView;
		}

		public void setNavigable(boolean navigable) {
			this.navigable = navigable;
		}

		public void setScrollPosition(int scrollX, int scrollY) {
			this.scrollX = scrollX;
			this.scrollY = scrollY;
		}

		public void setScale(float scale) {
			zoomScale = scale;
			// Zero or negative scales keep the WebView default; setInitialScale takes a
			// percentage, so 1.5 becomes 150.
			if (scale > 0.000f) {
				/* round value to lesser integer because 1.156 * 100 = 115 */
				setInitialScale((int) (100 * scale));
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (navigable) {
				return super.onKeyDown(keyCode, event);
			} else {
				// Only the select keys are swallowed by returning true; every other key still
				// reaches WebView.
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					return true;
				}
				return super.onKeyDown(keyCode, event);
			}
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			if (navigable) {
				return super.onKeyUp(keyCode, event);
			} else {
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					return true;
				}
				return super.onKeyUp(keyCode, event);
			}
		}

		@Override
		public boolean onTrackballEvent(MotionEvent event) {
			if (navigable) {
				return super.onTrackballEvent(event);
			} else {
				// Trackball press and release are consumed while not navigable; movement still
				// goes to WebView.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					return true;
				default:
					return super.onTrackballEvent(event);
				}
			}
		}
	}

}
