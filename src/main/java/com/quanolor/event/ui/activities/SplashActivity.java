/*
 * Routes the app's launch. It first checks the stored schema version and session token, then does
 * one of three things: sends the user to login, shows a wait-for-activation screen that polls the
 * server, or loads follows, the user's profile, the subscription and, when allowed, nearby events
 * before handing off to the first screen. Commands in a counted batch report to a
 * LoadResultreceiver, whose countdown of outstanding commands moves the progress bar and calls
 * onRequestComplete when it reaches zero. A RESULT_OK result for request code 0 is exchanged for
 * an app token on a background thread, and then the full reload runs.
 */
package com.quanolor.event.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.Glomper;
import com.quanolor.event.GlomperLogger;
import com.quanolor.event.R;
import com.quanolor.event.SchedulerService;
import com.quanolor.event.UpdatePostresService;
import com.quanolor.event.location.LocationFinder;
import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.commands.tabs.GetAllEventsCommand;
import com.quanolor.event.network.commands.tabs.GetSubscriptionCommand;
import com.quanolor.event.network.commands.user.GetFollows;
import com.quanolor.event.network.commands.users.CreateUserCommand;
import com.quanolor.event.network.commands.users.GetUserInfoCommand;
import com.quanolor.event.store.GlomperSchema;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.store.Storage;
import com.quanolor.event.ui.activities.friends.FriendsFisrtActivity;
import com.quanolor.event.ui.activities.streams.StreamFilterUtils;
import com.quanolor.event.utils.ProgressResultReciever;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity implements LocationListener {
	private static final GlomperLogger log = GlomperLogger.getLogger();

	/**
	 * Intent extra key for the share flag; when it is true, onRequestComplete2 finishes the
	 * activity instead of opening the first screen.
	 */
	private static String SHARE_ACTION_EXTRA = "share_action_extra";
	
	/**
	 * Lets the "subscription state is 0" rebuild branch in onRequestComplete2 run at most once per
	 * instance, so the completion that follows the rebuild falls through to starting services.
	 */
	private boolean tryToLoadInfo = true;
	private boolean shareAction;
	/**
	 * Volatile because it is set by the cancel button and read by WaitActivationResult before it
	 * schedules another poll.
	 */
	private volatile boolean canceled = false;
	
	private ProgressBar loadBar;
	private LoadResultreceiver resultReciver;
	private boolean isBuildingSubscription;
	private View glomperView;

	/**
	 * Passed with DIST_TO_UPDATE to LocationFinder.getLastKnownLocation in onResume; their units
	 * are decided there.
	 */
	private static long TIME_TO_UPDATE = 216000L;
	private static int DIST_TO_UPDATE = 50;
	private LocationFinder locationFinder;

	private Location location;
	/**
	 * Progress units per command: each command may add at most MAX_UPDATE_COUNT - 1 = 9 progress
	 * ticks plus one for its final result.
	 */
	private final int MAX_UPDATE_COUNT = 10;
	/**
	 * Makes the background cross-fade run once, the first time progress reaches half of the bar's
	 * max.
	 */
	private boolean needChangeImage = true;

	/**
	 * Per-command tick counters shared by every receiver this activity creates; they are never
	 * reset, so a second batch gets no progress ticks from a command type that already used its 9.
	 */
	private int userInfoUpdateCount = 0;
	private int allEventsUpdateCount = 0;
	private int subscriptionUpdateCount = 0;

	
	public static void start(Context context){
		start(context,false);
	}

	private String subsTypes;
	
	public static void start(Context context,boolean shareAction){
		Intent intent = new Intent(context, SplashActivity.class);
		intent.putExtra(SHARE_ACTION_EXTRA, shareAction);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("GlomperTapjoy", "SplashActivity.onCreate: version = " + Glomper.VERSION);

		TapjoyLog.enableLogging(Glomper.DEBUG);
		TapjoyConnect.requestTapjoyConnect(
				this, 
				"YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
		
		Log.d("GlomperTapjoy", "TapjoyConnect was requested");
		subsTypes = getString(R.string.subsription_supported_types);
		int dbVersion = Storage.getDbVersion(getApplicationContext());
		if(dbVersion != GlomperSchema.DB_VERSION){
			Storage.saveTokenInPreference(null,EventsApplication.getApplication());
			Storage.resetSubsState(getApplicationContext());
			Storage.saveDbVersion(getApplicationContext(), GlomperSchema.DB_VERSION);
		}
		// Runs when the process's runtime shuts down: asks SchedulerService to cancel refreshes
		// and cancels the poster update service.
		Runtime.getRuntime().addShutdownHook(new Thread(){
			@Override
			public void run() {
				log.d("SplashActivity: ShutdownHook: stopServices");
				SchedulerService.start(getApplicationContext(), SchedulerService.ACTION_CANCEL_REFRESH, null);
				UpdatePostresService.cancel(getApplicationContext());
			}
		});
		
		// This activity is the listener, so location fixes arrive through onLocationChanged.
		locationFinder = new LocationFinder(this, this);
		setContentView(R.layout.splash_activity);
		loadBar = (ProgressBar) findViewById(R.id.load_bar);
		glomperView = findViewById(R.id.glomper_view);
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Set before the stored token and registration data are cleared, so a pending
				// activation poll stops rescheduling itself.
				canceled = true;
				Storage.saveTokenInPreference(null, SplashActivity.this);
				Storage.saveRegistrationForName(SplashActivity.this, null,null,null,null);
				finish();
			}
		});
		findViewById(R.id.btn_resend).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Re-sends the registration with the stored credentials; the toast appears for any
				// result code.
				String name = Storage.getUserEmail(SplashActivity.this);
				String pass = Storage.getUserPass(SplashActivity.this);
				String firstName = Storage.getUserFirstName(SplashActivity.this);
				String lastName = Storage.getUserLastName(SplashActivity.this);
				new CreateUserCommand(name, pass, firstName, lastName, new ResultReceiver(new Handler()) {
					
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						Toast.makeText(SplashActivity.this, "Email was sent", Toast.LENGTH_LONG).show();
						
					}
				}).start(getApplicationContext());
			}
		});
		
		if (getIntent() != null) {
			shareAction = getIntent().getBooleanExtra(SHARE_ACTION_EXTRA, false);
		} else {
			shareAction = false;
		}

		String token = Storage.getTokenFromPreference(getApplicationContext());
		// With no token, the user goes to login. With a token but no activation, the activation
		// wait screen starts polling. Otherwise loadSubscription(false) goes straight to
		// onRequestComplete without any progress UI.
		if (TextUtils.isEmpty(token)) {
			log.d("SplashActivity: need to login");
			LoginActivity.startLogin(SplashActivity.this);
		} else {
			boolean activated = Storage.isUserActivated(this);
			if(!activated){
				setWaitingForAuthorization();
			}else{
				FacebookHelper.tryToUpdateFacebookToken(this);
				loadSubscription(false);
				Storage.resetNotificationTime(getApplicationContext());
			}
		}
		
	}

	private boolean isNeedFindEvents() {
		return EventsApplication.SUPPORT_EVENTS;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(isNeedFindEvents()){
			locationFinder.onResume();
			// This may be null until a fix exists; the events query is added only if a location is
			// known when loadSubscription(true) runs.
			location = locationFinder.getLastKnownLocation(DIST_TO_UPDATE,
					TIME_TO_UPDATE);	
		}
	}

	@Override
	protected void onDestroy() {
		if(isNeedFindEvents()){
			locationFinder.onPause();
		}
		super.onDestroy();
	}

	/**
	 * With extend false, this only delegates to onRequestComplete(false). With extend true, it
	 * schedules refreshes, resets the subscription state, empties the store through
	 * GlomperStore.DELETE_ALL, and then starts commands that share one LoadResultreceiver. Its
	 * count must equal the number of commands reporting to it: GetUserInfoCommand and
	 * GetSubscriptionCommand make 2, and GetAllEventsCommand makes 3. GetFollows reports to its
	 * own receiver and is not counted.
	 */
	private synchronized void loadSubscription(boolean extend) {
		if(!extend){
			onRequestComplete(false);
		}else{
			SchedulerService.start(SplashActivity.this, SchedulerService.ACTION_SCHEDULE_REFRESH, null);
			Storage.resetSubsState(EventsApplication.getApplication());	
			getContentResolver().delete(GlomperStore.DELETE_ALL,null,null);
			resultReciver = new LoadResultreceiver();
			if(isNeedFindEvents() && extend && location != null){
				resultReciver.setCount(3);				
			}else{
				resultReciver.setCount(2);
			}
			// The label is chosen from the events setting alone, so it is LOAD_EVENTS even when no
			// location was known and only two commands run.
			initLoadBar(resultReciver.getCount(), isNeedFindEvents() ?  Operation.LOAD_EVENTS : Operation.BUILD_SUBSCRIPTION);
			// User info is requested only after GetFollows reports, whatever its result code.
			new GetFollows(Storage.getUserLongId(this), true,new ResultReceiver(new Handler()) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					
					new GetUserInfoCommand(GetUserInfoCommand.USER_ID_SELF,false,resultReciver).start(SplashActivity.this);
				}
			}).start(this);
			
			new GetSubscriptionCommand(true,20,extend ? resultReciver : null).start(this);
			if(isNeedFindEvents() && extend && location != null){
			    String streamFilter = StreamFilterUtils.getEventsFilter(location.getLatitude(), location.getLongitude(), EventsApplication.DEFAULT_SEARCH_RADIUS);
				new GetAllEventsCommand(UpdatePostresService.FILTER_JUST_EVENTS_STREAM_ID,streamFilter,subsTypes,20, 0L, true, resultReciver).start(getApplicationContext());
			}
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0: result code 2 shows the activation wait screen, any other non-OK code
		// closes the splash, and RESULT_OK exchanges the Facebook token.
		if (requestCode == 0  && resultCode == 2) {
				setWaitingForAuthorization();
		}else if (requestCode == 0 && resultCode != Activity.RESULT_OK) {
			finish();
		}else if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			onFacebookCompleteAsync();
			return;
		}
	}
	
	/**
	 * The HTTP exchange runs off the main thread; onPostExecute then calls loadSubscription(true)
	 * on the main thread whatever onFacebookComplete returned.
	 */
	private void onFacebookCompleteAsync(){
		new AsyncTask<Void, Void, Boolean>(){

			@Override
			protected Boolean doInBackground(Void... params) {
				return onFacebookComplete();
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				loadSubscription(true);
			};
			
		}.execute();
	}

	/**
	 * Posts the app key and the stored Facebook token to host_url + /api/oauth/with_fb. It returns
	 * true only when the JSON has response.access_token and response.user_id; it then stores both.
	 * Network, protocol and JSON errors are printed and return false. A missing user_id throws
	 * before anything is saved, so the token stays unchanged.
	 */
	private boolean onFacebookComplete() {
		boolean result = false;
		String fbAccessToken = Storage
				.getFBAccessToken(getApplicationContext());
		HttpClient client = new DefaultHttpClient();
		// The Facebook token goes in a form body, so it stays out of the URL and its logs; a missing
		// token is sent as "null", as before.
		HttpPost post = new HttpPost(
				String.format("%s/api/oauth/with_fb", getString(R.string.host_url)));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app_id", getString(R.string.access_key)));
		params.add(new BasicNameValuePair("fb_access_token", String.valueOf(fbAccessToken)));
		HttpResponse httpResponse;
		try {
			post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			httpResponse = client.execute(post);
			String response = EntityUtils.toString(httpResponse.getEntity());
			JSONObject jsonObject = new JSONObject(response);
			if (jsonObject != null && !jsonObject.isNull("response")) {
				JSONObject response_json = jsonObject
						.getJSONObject("response");
				if (response_json != null && !response_json.isNull("access_token")) {
					String access_token = response_json.getString("access_token");
					long user_id = response_json.getLong("user_id");
					Storage.saveTokenInPreference(access_token,
							getApplicationContext());
					Storage.saveUserIdInPreference(String.valueOf(user_id),
							getApplicationContext());
					result = true;
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Without a receiver, GetFollows runs on its own and nothing waits for it.
	 */
	private void onRequestComplete(final boolean updateSubs) {
		if(!updateSubs){
			new GetFollows(Storage.getUserLongId(getApplicationContext()), true, null).start(getApplicationContext());
		}
		onRequestComplete2(updateSubs);
	}
	
	/**
	 * There are three outcomes. An empty user name restarts the fetches with no receivers and
	 * shows an error dialog that finishes the activity. A subscription state of "0" on the first
	 * pass rebuilds with a new receiver whose completion re-enters through
	 * onRequestComplete(true). Anything else starts the services and navigates away.
	 */
	private void onRequestComplete2(final boolean updateSubs) {
		if (TextUtils.isEmpty(Storage.getUserName(getApplicationContext()))) {
			Storage.resetSubsState(EventsApplication.getApplication());
			new GetUserInfoCommand(GetUserInfoCommand.USER_ID_SELF, false, null).start(this);
			new GetSubscriptionCommand(true,20,null).start(this);
			if(location != null){
			    String streamFilter = StreamFilterUtils.getEventsFilter(location.getLatitude(), location.getLongitude(), EventsApplication.DEFAULT_SEARCH_RADIUS);
				new GetAllEventsCommand(UpdatePostresService.FILTER_JUST_EVENTS_STREAM_ID,streamFilter,subsTypes,20, 0L, true, null).start(getApplicationContext());
			}
			showErrorDialog();
			return;
		} else if ("0".equals(Storage.getSubsMyState(getApplicationContext())) && tryToLoadInfo) {
			long fbId = Storage.getUserFbId(getApplicationContext());
			tryToLoadInfo = false;
			resultReciver = new LoadResultreceiver();
			// For example, with Facebook id 0 the count is 2 (user info plus subscription); with a
			// nonzero id only the subscription is fetched and the count is 1.
			if(fbId != 0){
				resultReciver.setCount(1); // not need to update twice
			}else{
				resultReciver.setCount(2);
			}
			initLoadBar(resultReciver.getCount(), Operation.BUILD_SUBSCRIPTION);
			if(fbId == 0){
				new GetUserInfoCommand(GetUserInfoCommand.USER_ID_SELF, false, resultReciver).start(this);
			}
			new GetSubscriptionCommand(true, 20, resultReciver).start(this);
			return;
		} else {
			// updateSubs is true only when a receiver countdown reached zero; it then also issues
			// GetSubscriptionCommand with false as its first argument.
			if(updateSubs){
				log.d("SplashActivity: GetSubscriptionCommand: startLoadOld");
				new GetSubscriptionCommand(false, 20, null).start(this);
			}
			UpdatePostresService.start(getApplicationContext());
			SchedulerService.start(getApplicationContext(), SchedulerService.ACTION_SCHEDULE_REFRESH, null);
			log.d("SplashActivity.onRequestComplete(): startServices");
		}
		// On a share launch the splash just closes. Otherwise the first activity starts, then the
		// friends list and Facebook settings screens start when a Facebook token exists and each
		// has not been shown yet, and then the splash finishes.
		if (shareAction) {
			finish();
		} else {				
			((EventsApplication)getApplication()).getActivityNavigator().startFirstActivity(this);
			if(!Storage.isFriendsListShown(this) && !TextUtils.isEmpty(Storage.getFBAccessToken(this)) ){
		    	Intent listIntent = new Intent(this,FriendsFisrtActivity.class);
		    	startActivity(listIntent);
			}
			if(!Storage.isFbSettingsShown(getApplicationContext()) && !TextUtils.isEmpty(Storage.getFBAccessToken(this))){
				FacebookSettingsActivity.startWithMsg(this);
			}				
			finish();
		}
	}
	
	private void initLoadBar(int serviceCount, Operation op) {
		findViewById(R.id.common_text_block).setVisibility(View.VISIBLE);
		findViewById(R.id.registration_text_block).setVisibility(View.GONE);
		findViewById(R.id.buttons_block).setVisibility(View.GONE);
		glomperView.setBackgroundResource(R.drawable.glomper_take_a_while);
		if(Glomper.DEBUG){
			Log.d("UPDATE_PROGRESS", op.toString());
		}
		// The fade animation reads this to decide whether to switch the labels to the events text.
		isBuildingSubscription = Operation.BUILD_SUBSCRIPTION == op;
		if(isBuildingSubscription){
			((TextView)findViewById(R.id.load_description)).setText(R.string.splash_activity_bilding_lifestream);
			((TextView)findViewById(R.id.load_description_msg)).setText(R.string.splash_activity_bilding_lifestream_msg);
		}
		// Example with 3 commands: max = 30 and delta = 3, so the bar runs to 33 and starts at 3.
		// Each command then fills its 10 units with up to 9 ticks and 1 result.
		int max = serviceCount * MAX_UPDATE_COUNT ;
		int progressDelta = max / MAX_UPDATE_COUNT;
		loadBar.setIndeterminate(false);
		loadBar.setMax(max + /* delta after commmands*/progressDelta);
		loadBar.setProgress(progressDelta);
	}

	/**
	 * Polling receiver for account activation. RESULT_OK starts the full load and clears the
	 * stored password. RESULT_EXCEPTION, unless cancelled, re-polls after 20 seconds through
	 * glomperView. Any other code ends the polling.
	 */
	private class WaitActivationResult extends ResultReceiver{

		public WaitActivationResult(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			if(resultCode == ServiceCommand.RESULT_OK){
				loadSubscription(true);
				Storage.clearPassword(SplashActivity.this);
			}else if(resultCode == ServiceCommand.RESULT_EXCEPTION && !isCanceled()){
				// poll again until the account is activated
				glomperView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						new GetSubscriptionCommand(true, 20, WaitActivationResult.this).start(getApplicationContext());
					}
				}, 20 * 1000);
			}
			
		}
		
	}
	
	/**
	 * Shows the registration block and buttons with an indeterminate bar, then sends the first
	 * activation poll.
	 */
	private void setWaitingForAuthorization() {
		glomperView.setBackgroundResource(R.drawable.splash_almost_there);
		findViewById(R.id.common_text_block).setVisibility(View.GONE);
		findViewById(R.id.registration_text_block).setVisibility(View.VISIBLE);
		findViewById(R.id.buttons_block).setVisibility(View.VISIBLE);
		loadBar.setIndeterminate(true);
		((TextView)findViewById(R.id.load_description)).setText(R.string.splash_activity_waiting);
		((TextView)findViewById(R.id.load_description_msg)).setText(R.string.splash_activity_for_activation);
		new GetSubscriptionCommand(true, 20, new WaitActivationResult(new Handler())).start(getApplicationContext());
	}

	/**
	 * Fades the image out, then swaps the background and fades it back in; the load labels change
	 * only when the batch is not a subscription build.
	 */
	private void changeGlomperBackground() {
		final Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.splash_activity_fadein);
		Animation fadeOut = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.splash_activity_fadeout);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				glomperView.startAnimation(fadeIn);
				findViewById(R.id.glomper_view).setBackgroundResource(R.drawable.glomper_couple_seconds);
				if(!isBuildingSubscription){
					((TextView)findViewById(R.id.load_description)).setText(R.string.splash_activity_load_events);
					((TextView)findViewById(R.id.load_description_msg)).setText(R.string.splash_activity_load_events_msg);
				}
			}
		});		
		glomperView.startAnimation(fadeOut);
	}

	/**
	 * The dialog cannot be dismissed without OK, and OK closes the splash.
	 */
	private void showErrorDialog(){
		AlertDialog.Builder builder  = new AlertDialog.Builder(this);
		builder.setTitle(R.string.load_page_error_title);
		builder.setMessage(R.string.load_page_error_msg);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.show();
	}
	
	
	/**
	 * Counts down the commands of one batch. setCount must be called before those commands start;
	 * the default is 2.
	 */
	private class LoadResultreceiver extends ProgressResultReciever {

		volatile int count = 2;


		public LoadResultreceiver() {
			super(new Handler());
		}

		public void setCount(int count) {
			this.count = count;
		}

		public int getCount() {
			return count;
		}

		@Override
		protected void onResult(int resultCode, Bundle resultData) {
			// Every final result, error codes included, uses up one slot; the last one completes
			// the batch through onRequestComplete(true).
			count--;				
			updateProgress(ServiceCommand.RESULT_OK);
			if (count == 0) {
				onRequestComplete(true);
			}
		}
			
		@Override
		protected void onProgressChanged(int updateCode) {
			// Caps each command type at 9 ticks so that no command fills more than its share of
			// the bar; unknown codes are ignored.
			switch (updateCode) {
			case GetUserInfoCommand.USER_INFO_UPDATE_PROGRESS:
				if(userInfoUpdateCount < MAX_UPDATE_COUNT -1){
					userInfoUpdateCount++;
					updateProgress(updateCode);
				}
				break;
			case GetAllEventsCommand.ALL_EVENTS_UPDATE_PROGRESS:
				if(allEventsUpdateCount < MAX_UPDATE_COUNT -1){
					allEventsUpdateCount++;
					updateProgress(updateCode);
				}
				break;
			case GetSubscriptionCommand.SUBSCRIPTION_UPDATE_PROGRESS:
				if(subscriptionUpdateCount < MAX_UPDATE_COUNT -1){
					subscriptionUpdateCount++;
					updateProgress(updateCode);
				}
				break;
			}
		}
		
			   

		/**
		 * Adds one unit and, for a result, jumps to max once the activity's current receiver has
		 * reached zero. Example with 2 commands: the bar runs 2..22, 18 ticks reach 20, and the
		 * two results give 21 and then 22. The image swaps the first time progress reaches 11.
		 */
		private void updateProgress(int updateCode) {
			loadBar.setProgress(loadBar.getProgress() + 1);
			if(updateCode == ServiceCommand.RESULT_OK){
				if(resultReciver.count == 0){
					loadBar.setProgress(loadBar.getMax());
				}
			}
			if(Glomper.DEBUG){
				Log.d("UPDATE_PROGRESS", updateCode   + ", Progress = " +  loadBar.getProgress() + "->max = " + loadBar.getMax());
			}
			if(loadBar.getProgress() >= loadBar.getMax() / 2 && needChangeImage){
				changeGlomperBackground();
				needChangeImage = false;
			}
		}

	}

	private enum Operation {
		BUILD_SUBSCRIPTION, LOAD_EVENTS
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		this.location = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Read by WaitActivationResult before it reschedules a poll.
	 */
	public boolean isCanceled() {
		return canceled;
	}


}
