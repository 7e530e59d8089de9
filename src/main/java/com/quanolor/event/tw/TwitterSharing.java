/*
 * Posts messages to Twitter through twitter4j, holding one process-wide instance created by init.
 * The constructor builds a client with the consumer credentials and any access token already
 * stored. shareMsg queues work on a single-thread executor: with a valid session it queues a
 * ShareTask, otherwise it runs login. login either restores the stored token or fetches a request
 * token and opens TwitterLoginScreen; the verifier that screen obtains must then be passed to
 * requestAccessToken, which uses the saved requestToken. The loginProcess flag, the listener and
 * requestToken are shared between these steps.
 */
package com.quanolor.event.tw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.quanolor.event.Glomper;
import com.quanolor.event.R;
import com.quanolor.event.store.Storage;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterSharing implements SharingProvider {
	
	private static TwitterSharing instance;
	
	/**
	 * Volatile because the executor thread and callers read it; true from login until
	 * fireLoginComplete or close clears it.
	 */
	private volatile boolean loginProcess = false;
	private ProviderLoginListener listener;
	private RequestToken requestToken;
	private transient Context context;
	
	private Executor executor;
	private Handler handler;
	private AccessToken accessToken;
	private Twitter twitter;
	
	private static final long serialVersionUID = 3286459831380751711L;
	
	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	/**
	 * Static but rebuilt from the host_url resource by every constructor call.
	 */
	public static String CALL_BACK;

	public TwitterSharing(Context activity, Executor executor) {
		this.context = activity;
		this.executor = executor;
		// A Handler created without a Looper binds to the constructing thread's Looper, so the
		// constructor must run on a Looper thread such as the main one; toasts are posted here.
		this.handler = new Handler();
		
		CALL_BACK = context.getString(R.string.host_url)+"/login/twitter_callback";
		
		ConfigurationBuilder cb = new ConfigurationBuilder().setIncludeEntitiesEnabled(true);
		final TwitterFactory twitterFactory = new TwitterFactory(cb.build());
		twitter = twitterFactory.getInstance();
		twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		accessToken = Storage.getTwToken(context);
		if(accessToken != null)
			twitter.setOAuthAccessToken(accessToken);

	}
	
	
	private void requestPinCode() throws TwitterException{
		// The request token is kept in the field because requestAccessToken needs it later to
		// exchange the verifier.
		requestToken = twitter.getOAuthRequestToken(CALL_BACK);
		Intent i = new Intent(context, TwitterLoginScreen.class);
		i.putExtra("url", requestToken.getAuthorizationURL());
		// Needed to start an activity from a Context that may not be an Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	public void requestAccessToken(final String verifier){
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// A null or empty verifier ends the login as an error without contacting Twitter.
				if (verifier == null || "".equals(verifier)) {
					close();
					fireLoginComplete(false);
					return;
				}
				try {
					accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					// The token is persisted so that later constructors and logins can restore it
					// without asking the user again.
					Storage.saveTw(context, accessToken);
					fireLoginComplete(true);
				} catch (TwitterException e) {
					Log.e(Glomper.TAG, "Get OAuthAccessToken fail:" + e, e);
					fireLoginComplete(false);
					close();
				}
			}
		});
	}

	@Override
	public boolean isSessionValid() {
		// Only checks that a token is held; it does not contact Twitter.
		return twitter != null && accessToken != null;
	}

	@Override
	public SharingResult sendMessage(Message message) {
		SharingResult result;
		if (twitter == null || message == null)
			return SharingResult.FAIL;
		
		StringBuilder builder = new StringBuilder();
		// Titles over 120 characters keep their first 117: a 150-character title becomes 117
		// characters, which leaves room for the suffixes.
		if (message.getTitle().length() > 120) {
			builder.append(message.getTitle().subSequence(0, 117));
		}
		else {
			builder.append(message.getTitle());
		}
		
		appendFragment(builder, message.getKindText(), " #"); //hashtag kind
		appendFragment(builder, message.getPlaceName(), " @ "); //place name
		// The link is always appended, even when the fragments above were skipped for length.
		builder.append(" ").append(message.getLink());
		
		try {
			StatusUpdate statusUpdate = new StatusUpdate(builder.toString());
			twitter.updateStatus(statusUpdate);
			result = new SharingResult(true, "");
		} catch (TwitterException e) {
			e.printStackTrace();
			result = SharingResult.FAIL;
		}
		return result;
	}
	
	private void appendFragment(StringBuilder builder, String fragment, String prefix) {
		// A fragment is added only if the total stays under 120: with a 100-character builder, "
		// #" plus "music" gives 107, so it is appended.
		if (!TextUtils.isEmpty(fragment) && fragment.length() + prefix.length() + builder.length() < 120)
			builder.append(prefix).append(fragment);
	}

	@Override
	public void login(final ProviderLoginListener listener) {
		loginProcess = true;
		this.listener = listener;
			
		if (accessToken == null) {
			accessToken = Storage.getTwToken(context);
			if( accessToken == null) {
				try {
					requestPinCode();
				}
				catch (TwitterException e1) {
					Log.e(Glomper.TAG, "Sharing to Twitter is fail:" + e1);
					close();
					fireLoginComplete(false);
				}
			} else {
				twitter.setOAuthAccessToken(accessToken);
				try {
					// Errors from this call are only logged, and the login still reports
					// completion with the stored token.
					twitter.getId();
				}
				catch (IllegalStateException e){
					Log.e(Glomper.TAG, "TwitterAPI error:" + e);
					e.printStackTrace();
				} catch (TwitterException e) {
					Log.e(Glomper.TAG, "TwitterAPI error:" + e);
					e.printStackTrace();
				}
				fireLoginComplete(true);
			}
		}
	}
	
	/**
	 * Clearing the token makes isSessionValid false, so the next shareMsg runs login, which
	 * reloads the token from Storage if one is still saved.
	 */
	private synchronized void close() {
		accessToken = null;
		loginProcess = false;
	}

	@Override
	public boolean isLoginProcessing() {
		return loginProcess;
	}
	
	/**
	 * Runs on whatever thread called it, often the executor thread; loginProcess is cleared only
	 * after the listener returns.
	 */
	private void fireLoginComplete(boolean isComplete) {
		if(isComplete)
			listener.loginComplete();
		else 
			listener.loginError();
		loginProcess = false;
	}
	
	@Override
	public void setContext(Activity activity) {
	}
	
	@Override
	public void reset() {
		close();
	}
	
	/**
	 * Creates the instance once with its own single-thread executor; later calls return it and
	 * ignore their context.
	 */
	public static synchronized TwitterSharing init(Context context) {
		if (instance == null) {
			instance = new TwitterSharing(context, Executors.newSingleThreadExecutor());
		}
		return instance;
	}
	
	/**
	 * Returns null until init has run.
	 */
	public static TwitterSharing getInstance() {
		return instance;
	}
	
	public synchronized void shareMsg(final Message message) {
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				// The check runs on the executor, and with a single thread the queued ShareTask
				// starts only after this runnable finishes; while a login is in progress the
				// message is not shared.
				if (!isLoginProcessing() && isSessionValid())
					executor.execute(new ShareTask(message, TwitterSharing.this));
				else if(!isLoginProcessing()){
					login(new ProviderLoginListener() {
						@Override
						public void loginError() {
							// Posted to the handler because a toast cannot be shown from the
							// executor thread.
							getHandler().post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, "Can't login to Twitter", Toast.LENGTH_LONG).show();
								}
							});
						}
						
						@Override
						public void loginComplete() {
							// The message captured by this closure is shared once the login
							// succeeds.
							executor.execute(new ShareTask(message, TwitterSharing.this));
						}
					});
				}
			}
		});
	}
	
	@Override
	public Handler getHandler() {
		return handler;
	}
	
	@Override
	public Context getContext() {
		return context;
	}
}
