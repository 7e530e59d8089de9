/*
 * Shows the sign-in screen and offers three routes to an account: Facebook, email login and new
 * registration. The email and registration screens run as child activities, and their results are
 * handled in onActivityResult. For Facebook, onResume preloads an OAuth dialog URL into a hidden
 * WebView unless the Facebook app is installed, and showFbLogin either hands off to the SDK or
 * reveals that WebView once HideWebViewClient reports the login page. Both Facebook paths meet in
 * onFacebookComplete: a normal login saves the token and finishes with RESULT_OK, while fbOnly
 * mode looks up the user's Facebook id and links it through LinkFbCommand. The state field and the
 * resuestToShow flag are shared by onResume, showFbLogin and the web client to choose between a
 * spinner and the page.
 */
package com.quanolor.event.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.quanolor.event.Glomper;
import com.quanolor.event.GlomperLogger;
import com.quanolor.event.R;
import com.quanolor.event.Utils;
import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.commands.users.LinkFbCommand;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.friends.FriendsFisrtActivity;
import com.quanolor.event.ui.activities.user.EmailLoginActivity;
import com.quanolor.event.ui.activities.user.RegistrationActivity;
import com.quanolor.event.utils.view.AnimUtils;

import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class LoginActivity extends Activity {

	/**
	 * Intent extra key; when true, the activity only links a Facebook account, uses the fb_login
	 * layout and closes on cancel.
	 */
	private static final String ARG_FB_ONLY = "ARG_FB_ONLY";
	private static final GlomperLogger log = GlomperLogger.getLogger();
	/**
	 * Returned after a completed email registration, distinct from RESULT_OK so the caller can
	 * tell a new account from a login.
	 */
	public static final int RESULT_EMAIL_REGISTRATION_OK = RESULT_FIRST_USER + 1;
	private static final int FACEBOOK_REQ_CODER = 1;
	private static final int LOGIN_REQ_CODE = 2;
	private static final String ERROR_USER_DENIED = "user_denied";
	private static final int REQ_CODE_REGISTARTION = 3;
	private static final int FB_LINK_REQ_CODE = 7;
	/**
	 * Load state of the WebView; it stays LOADING until onPageFinished reaches the login page, and
	 * showErrorDialog sets ERROR.
	 */
	private State state = State.LOADING;
	private boolean fbOnly;
	private String redirectUrl;
	private WebView webView;
	private Facebook facebook;
	private HideWebViewClient webViewClient;
	/**
	 * Set once the user asks for web login; onPageFinished reveals the WebView only while this is
	 * true, and onResume clears it when it reloads.
	 */
	private boolean resuestToShow;
	private ProgressDialog progressDialog;
	private CookieSyncManager cookieSyncManager;

	public static void startLogin(Activity activity) {
		Intent i = new Intent(activity, LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivityForResult(i, 0);
	}

	/**
	 * Uses FB_LINK_REQ_CODE so the caller can tell a link result apart from the plain login
	 * started with code 0.
	 */
	public static void startLogin(Activity activity, boolean fbOnly) {
		Intent i = new Intent(activity, LoginActivity.class);
		i.putExtra(ARG_FB_ONLY, fbOnly);
		activity.startActivityForResult(i, FB_LINK_REQ_CODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One SDK object serves both the login attempt and, in link mode, the authorized "me"
		// request after its token is set.
		facebook = new Facebook(getString(R.string.app_id));
		String token = Storage.getTokenFromPreference(getApplicationContext());
		redirectUrl = getString(R.string.redirect_url);
		fbOnly = getIntent() != null
				&& getIntent().getBooleanExtra(ARG_FB_ONLY, false);
		// The UI is built only when no token is stored or linking is requested; the cookie manager
		// created here is started and stopped in onStart and onStop.
		if (TextUtils.isEmpty(token) || fbOnly) {
			cookieSyncManager = CookieSyncManager
					.createInstance(getApplicationContext());
			if (fbOnly) {
				setContentView(R.layout.fb_login);
			} else {
				setContentView(R.layout.login);
			}
			findViewById(R.id.fake_button_tour).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							TourActivity.startForResult(LoginActivity.this);
						}
					});

			findViewById(R.id.login_fb).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showFbLogin();
						}
					});

			findViewById(R.id.login_email).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivityForResult(new Intent(
									LoginActivity.this,
									EmailLoginActivity.class), LOGIN_REQ_CODE);
						}
					});

			findViewById(R.id.login_create_new).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivityForResult(new Intent(
									LoginActivity.this,
									RegistrationActivity.class),
									REQ_CODE_REGISTARTION);
						}
					});
			// The WebView is only configured here; onResume, which runs after onCreate, loads the
			// page.
			setupWebView();
		} else {
			// user is already logged in
			log.d("SplashActivity: dont need to login");
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * In link mode a cancel just closes; otherwise a dialog picks the cancel or error text, and in
	 * link mode its OK button also closes.
	 */
	private void showFacebookLoginError(boolean userCanceled) {
		if (fbOnly && userCanceled) {
			finish();
		} else {
			new AlertDialog.Builder(LoginActivity.this)
					.setMessage(
							userCanceled ? R.string.facebook_login_cancel_error
									: R.string.facebook_login_error)
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (fbOnly) {
										finish();
									}
								}
							}).show();
		}
	}

	private void showFbLogin() {
		// When isSsoEnabled returns false, login falls back to the WebView; the listener's
		// onComplete parses expires_in with a default of 0 and passes tokenOnly as true.
		if (!facebook.isSsoEnabled(this, FacebookHelper.PERMISSIONS,
				FACEBOOK_REQ_CODER, new Facebook.DialogListener() {

					@Override
					public void onFacebookError(FacebookError e) {
						showFacebookLoginError(false);
					}

					@Override
					public void onError(DialogError e) {
						showFacebookLoginError(false);
					}

					@Override
					public void onComplete(Bundle values) {
						onFacebookComplete(values.getString("access_token"),
								Utils.toLong(values.getString("expires_in"), 0),
								true);
					}

					@Override
					public void onCancel() {
						showFacebookLoginError(true);
					}
				})) {
			resuestToShow = true;
			// While the page is still loading, only the spinner appears; because resuestToShow is
			// now set, onPageFinished shows the WebView later.
			if (state == State.LOADING) {
				showProgress();
			} else {
				showWebView();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		cookieSyncManager.startSync();
	}

	@Override
	protected void onStop() {
		cookieSyncManager.stopSync();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child started with request code 0 that returns OK leads straight into Facebook login.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			showFbLogin();
		} else if (requestCode == REQ_CODE_REGISTARTION && resultCode == RESULT_OK
				&& TextUtils.isEmpty(Storage.getTokenFromPreference(getApplicationContext()))) {
			// no account was made: the registration screen's "sign up with Facebook" link
			showFbLogin();
		} else if (requestCode == REQ_CODE_REGISTARTION
				&& resultCode == RESULT_OK) {
			// This branch only runs after the empty-token case above has been ruled out, so
			// registration stored a token.
			setResult(RESULT_EMAIL_REGISTRATION_OK);
			finish();
		} else if (requestCode == FACEBOOK_REQ_CODER) {
			// Forwards the SDK login result so the SDK can call the DialogListener given in
			// showFbLogin.
			facebook.authorizeCallback(requestCode, resultCode, data);
		} else if (requestCode == LOGIN_REQ_CODE && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * AsyncFacebookRunner calls back on its own thread, so the link step is posted to the UI
	 * thread before any dialog is built.
	 */
	private void linkFb(final long fbId, final String tocken,
			final long expire, final boolean pureTocken) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				linkFbAsync(fbId, tocken, expire, pureTocken);
			}
		});
	}


	private void linkFbAsync(long fbId, String tocken, long expire,
			boolean pureTocken) {
		// An fbId of 0 is the marker every failure path in onFacebokOnlyComplete passes.
		if (fbId == 0) {
			showLinkError("Could not connect Facebook account");
		} else {
			showProgress();
			
			progressDialog = ProgressDialog.show(this, null,
					" Connecting your Facebook account...");

			Storage.saveFb(this, null, expire);
			// The Handler is created on the UI thread, so onReceiveResult runs there and can touch
			// dialogs.
			new LinkFbCommand(fbId, tocken, new ResultReceiver(new Handler()) {

				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					progressDialog.dismiss();
					// 4096 is the command's "finished" status
					if (resultCode != ServiceCommand.RESULT_OK) {
						// A server-supplied error text takes precedence over the generic message.
						if (resultData != null && resultData.containsKey("KEY_ERR_TEXT")) {
							showLinkError(resultData.getString("KEY_ERR_TEXT"));
						} else {
							showLinkError("Could not connect Facebook account");
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								LoginActivity.this);
						builder.setMessage("Facebook account is connected!");
						builder.setPositiveButton(R.string.btn_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// After success, the friends screen and the Facebook
										// settings screen each open only if Storage says they have
										// not been shown and a Facebook token is stored; the
										// activity finishes in every case.
										if (!Storage
												.isFriendsListShown(LoginActivity.this) && !TextUtils.isEmpty(Storage.getFBAccessToken(LoginActivity.this))) {
											Intent findFriends = new Intent(LoginActivity.this, FriendsFisrtActivity.class);
											startActivity(findFriends);
										}
										if (!Storage.isFbSettingsShown(LoginActivity.this) && !TextUtils.isEmpty(Storage.getFBAccessToken(LoginActivity.this))) {
											FacebookSettingsActivity.startWithMsg(LoginActivity.this);
										}
										finish();
									}
								});
						// Dismissing the dialog with back also finishes, just as OK does.
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});
						builder.show();
					}
				}

			}).start(getApplicationContext());
		}
	}

	private void showLinkError(String text) {
		SettingsActivity.clearWebView(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Connecting error");
		builder.setMessage(text);
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.show();
	}
	
	private void setupWebView() {
		this.webView = (WebView) findViewById(R.id.web_view);
		WebSettings webSettings = webView.getSettings();
		// JavaScript is enabled for the OAuth pages, and saved passwords are turned off.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webViewClient = new HideWebViewClient();
		webView.setWebViewClient(webViewClient);
		// Requests focus on down and up so fields in the page can take input; returning false lets
		// the WebView still handle the touch.
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads when the page never finished or the last load failed. state is set to LOADED
		// first and goes back to LOADING only if a load actually starts, so with the Facebook app
		// installed no page loads and state stays LOADED.
		if (state != State.LOADED || webViewClient.isError) {
			resuestToShow = false;
			if (webViewClient != null) {
				webViewClient.clearError();
			}
			state = State.LOADED;
			if (webView != null && !facebook.isFacebookAppInstalled(this)) {
				state = State.LOADING;
				String url = buildUrl();
				log.d("SplashActivity: LoginActivity: load url=%s", url);
				webView.loadUrl(url);
			}
			// Link mode starts Facebook login on every resume that reloads; the else branch does
			// the same when the Facebook app is absent.
			if (fbOnly) {
				showFbLogin();
			}
		} else {
			if (fbOnly && !facebook.isFacebookAppInstalled(this)) {
				showFbLogin();
			}
		}
	}

	private String buildUrl() {
		return buildUrl(true);
	}

	/**
	 * Builds DIALOG_BASE_URL + "oauth?" + the encoded display, redirect_uri, type and client_id
	 * parameters; with type user_agent the token returns in the redirect URL that onPageStarted
	 * parses.
	 */
	private String buildUrl(boolean forCookies) {
		Bundle b = new Bundle();
		b.putString("display", "touch");
		b.putString("redirect_uri", redirectUrl);
		b.putString("type", "user_agent");
		b.putString("client_id", getString(R.string.app_id));
		StringBuilder sb = new StringBuilder();
		sb.append(Facebook.DIALOG_BASE_URL).append("oauth");
		sb.append("?").append(Util.encodeUrl(b));
		return sb.toString();
	}

	private void handleError(WebView view, String errorCode,
			String description, String failingUrl) {
		// Only a user_denied description reloads the login page; other errors are ignored here.
		if (ERROR_USER_DENIED.equals(description)) {
			view.loadUrl(buildUrl());
		}
	}

	/**
	 * tokenOnly is true from the SDK path and false from the WebView, and only link mode passes it
	 * on. In link mode an empty token ends with RESULT_CANCELED.
	 */
	private void onFacebookComplete(String access_token, long expires_in,
			boolean tokenOnly) {
		if (fbOnly) {
			if (!TextUtils.isEmpty(access_token)) {
				onFacebokOnlyComplete(access_token, expires_in, tokenOnly);
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		} else {
			log.d("SplashActivity: login complete");
			Storage.saveFb(LoginActivity.this, access_token, expires_in);
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Sets the token on the Facebook object so the "me" request is authorized, then reads the
	 * numeric "id" from the reply; every failure, including a JSON error, becomes linkFb(0, ...)
	 * and an error dialog.
	 */
	private void onFacebokOnlyComplete(final String accessTocken,
			final long expires_in, final boolean tokenOnly) {
		hideWebView();
		showProgress();
		
		String expires = String.valueOf(expires_in);
		facebook.setAccessExpiresIn(expires);
		facebook.setAccessToken(accessTocken);
		
		new AsyncFacebookRunner(facebook).request("me",
				new AsyncFacebookRunner.RequestListener() {

					@Override
					public void onMalformedURLException(
							MalformedURLException e, Object state) {
						linkFb(0L, null, 0L, false);
					}

					@Override
					public void onIOException(IOException e, Object state) {
						linkFb(0L, null, 0L, false);
					}

					@Override
					public void onFileNotFoundException(
							FileNotFoundException e, Object state) {
						linkFb(0L, null, 0L, false);
					}

					@Override
					public void onFacebookError(FacebookError e, Object state) {
						linkFb(0L, null, 0L, false);
					}

					@Override
					public void onComplete(String result, Object state) {
						try {
							JSONObject jsonObj = Util.parseJson(result);
							long fbId = jsonObj.getLong("id");
							linkFb(fbId, accessTocken, expires_in, tokenOnly);
						} catch (Throwable e) {
							e.printStackTrace();
							linkFb(0L, null, 0L, false);
						}
					}
				});
	}

	/**
	 * Finishes without setting a result, so the caller receives RESULT_CANCELED.
	 */
	private void onFacebookError() {
		log.d("SplashActivity: login error");
		finish();
	}

	private void hideWebView() {
		// Slides the view down by one parent height over 300 ms; the translation does not change
		// layout, so the end listener sets it GONE.
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT,
				1);
		anim.setDuration(300);
		anim.setInterpolator(new AccelerateInterpolator());
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				webView.setVisibility(View.GONE);
			}
		});
		webView.startAnimation(anim);
	}

	private void showWebView() {
		// Animates only when the view is hidden, and asks for focus again after the animation so
		// the page keeps input focus.
		if (!webView.isShown()) {
			webView.setVisibility(View.VISIBLE);
			webView.requestFocus(View.FOCUS_DOWN);
			Animation anim = AnimUtils.popFromBottomAnimation();
			anim.setDuration(300);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					webView.requestFocus(View.FOCUS_DOWN);
				}
			});
			webView.startAnimation(anim);
		}
	}

	/**
	 * The dialog cannot be cancelled; its OK button ends the whole login with RESULT_CANCELED.
	 */
	private void showErrorDialog() {
		state = State.ERROR;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.load_page_error_title);
		builder.setMessage(R.string.load_page_error_msg);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.d("SplashActivity: login error");
						setResult(RESULT_CANCELED);
						finish();
					}
				});
		builder.show();
	}

	enum State {
		LOADING, LOADED, ERROR
	}

	/**
	 * The spinner depends on what is visible: web_progress over the page, otherwise
	 * splash_progress.
	 */
	private void hideProgress() {
		if (webView.isShown()) {
			findViewById(R.id.web_progress).setVisibility(View.GONE);
		} else {
			findViewById(R.id.splash_progress).setVisibility(View.GONE);
		}
	}

	private void showProgress() {
		if (webView.isShown()) {
			findViewById(R.id.web_progress).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.splash_progress).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes link mode at once; otherwise it first hides a visible WebView before leaving
		// the screen.
		if (fbOnly) {
			finish();
		} else if (webView.isShown()) {
			hideWebView();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Watches WebView navigation for the redirect carrying the token, the cancel URL and load
	 * errors.
	 */
	private class HideWebViewClient extends WebViewClient {

		/**
		 * Set by onReceivedError and read by onPageFinished, which fires after the error, and by
		 * onResume to force a reload.
		 */
		private boolean isError;

		public void clearError() {
			isError = false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			log.d("SplashActivity: onPageFinished url=%s", url);
			hideProgress();

			if (isError) {
				log.d("SplashActivity: onPageFinished show error", url);
				showErrorDialog();
			} else {
				// Only a URL containing facebook.com/login.php counts as loaded; intermediate
				// pages leave state at LOADING.
				if (url.contains("facebook.com/login.php")) {
					state = State.LOADED;
					if (resuestToShow) {
						log.d("SplashActivity: onPageFinished show webView",
								url);
						showWebView();
					}
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			log.d("SplashActivity: onPageStarted url=%s", url);
			if (Glomper.DEBUG)
				Log.d("LOGIN", url);
			// For example, redirect#access_token=abc&expires_in=5183 gives
			// onFacebookComplete("abc", 5183, false); a missing expires_in becomes 0, and any
			// "error" or "error_type" value finishes.
			if (url.startsWith(redirectUrl)) {
				Bundle b = Util.parseUrl(url);
				String error = b.getString("error");
				if (error == null) {
					error = b.getString("error_type");
				}
				if (error == null) {
					String token = b.getString("access_token");
					long expires = Utils.toLong(b.getString("expires_in"), 0);
					onFacebookComplete(token, expires, false);
				} else if (error.equals("access_denied")
						|| error.equals("OAuthAccessDeniedException")) {
					onFacebookError();
				} else {
					onFacebookError();
				}
			} else if (url.startsWith("fbconnect://cancel")) {
				onFacebookError();
			} else {
				// Any other page start shows the spinner, and onPageFinished or onReceivedError
				// hides it.
				showProgress();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			log.d("SplashActivity: onReceivedError failingUrl=%s", failingUrl);
			hideProgress();
			// onPageFinished sees this flag and shows the error dialog instead of the page.
			isError = true;
		}

	}
}
