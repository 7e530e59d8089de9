/*
 * The activity only hosts SettingsFragment as its menu page, and the fragment does all the work.
 * Every value shown is read from Storage by update, which runs on each resume, after the server
 * settings arrive, after each pick in a dialog and after a Twitter sign-in. The pickers save
 * straight to Storage, and the dialog's list position maps to the navigator's start screens or to
 * the PostPrivacy constants, so those arrays must stay in step with their label resources. Logout
 * stops the services, wipes the stored user, the web cookies and the Twitter state, and then
 * restarts at SplashActivity in a new task.
 */
package com.quanolor.event.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanolor.event.EventsApplication;
import com.quanolor.event.R;
import com.quanolor.event.network.PostPrivacy;
import com.quanolor.event.network.commands.users.GetUserSettingsCommand;
import com.quanolor.event.store.Storage;
import com.quanolor.event.tw.ProviderLoginListener;
import com.quanolor.event.tw.TwitterSharing;
import com.quanolor.event.ui.activities.menu.MenuEnum;
import com.quanolor.event.ui.activities.user.UserCoverActivity;
import com.quanolor.event.utils.TaskUtils;

import java.util.Arrays;

/**
 * The user's settings, a page of the menu: name and e-mail, cover, the first screen, the default
 * privacy of new posts, Facebook sharing, the Facebook and Twitter accounts, and logout.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Forgets the cookies of the web views, so the Facebook web login starts a new session.
     */
    public static void clearWebView(Context context) {
        // CookieSyncManager must be created before CookieManager is used on older Android
        // versions.
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    protected Fragment createPageFragment() {
        return new SettingsFragment();
    }

    @Override
    public MenuEnum getCurrentMenuItem() {
        return MenuEnum.SETTINGS;
    }

    @Override
    protected boolean isShowMenuButton() {
        return true;
    }

    public static class SettingsFragment extends Fragment {

        private static final int REQ_COVER = 1;

        /**
         * Created with the fragment on the UI thread, so the server result and Twitter refreshes
         * posted to it run where views may be touched.
         */
        private final Handler handler = new Handler();
        private TextView name;
        private TextView email;
        private TextView startsWith;
        private TextView postPrivacy;
        private ImageView facebook;
        private ImageView twitter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.settings_fragment, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            ((BaseActivity) getActivity()).initMenuButton();

            View view = getView();
            name = (TextView) view.findViewById(R.id.settings_name_text);
            email = (TextView) view.findViewById(R.id.settings_email_text);
            startsWith = (TextView) view.findViewById(R.id.settings_starts_with_text);
            postPrivacy = (TextView) view.findViewById(R.id.settings_post_privacy_text);
            facebook = (ImageView) view.findViewById(R.id.settings_facebook_icon);
            twitter = (ImageView) view.findViewById(R.id.settings_twitter_icon);

            view.findViewById(R.id.settings_cover).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserCoverActivity.startActivity(getActivity(), Storage.getUserLongId(getActivity()), REQ_COVER);
                }
            });
            view.findViewById(R.id.settings_starts_with).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickStartScreen();
                }
            });
            view.findViewById(R.id.settings_post_privacy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickPostPrivacy();
                }
            });
            view.findViewById(R.id.settings_fb_privacy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), FacebookSettingsActivity.class));
                }
            });
            view.findViewById(R.id.settings_facebook).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Once linked, the row does nothing; the screen offers no way to unlink.
                    if (!isFacebookLinked()) {
                        LoginActivity.startLogin(getActivity(), true);
                    }
                }
            });
            view.findViewById(R.id.settings_twitter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isTwitterLinked()) {
                        linkTwitter();
                    }
                }
            });
            view.findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logout();
                }
            });

            // The account states and the name come back from the server; the page is refreshed
            // with them.
            new GetUserSettingsCommand(-1L, new ResultReceiver(handler) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // The result can arrive after the fragment is detached, when update would have
                    // no context to read from.
                    if (getActivity() != null) {
                        update();
                    }
                }
            }).start(getActivity());
        }

        @Override
        public void onResume() {
            super.onResume();
            // Refreshing on every resume picks up changes made in the cover, Facebook settings or
            // login screens opened from here.
            update();
        }

        private void update() {
            Context context = getActivity();
            name.setText(Storage.getUserName(context));
            email.setText(Storage.getUserEmail(context));

            String[] startLabels = getResources().getStringArray(R.array.settings_start_activities);
            // The label is chosen by where the stored start screen sits in the navigator's list.
            // For example, if the stored id is the third start screen, it shows label 2; if the id
            // is not in the list, indexOf gives -1 and the label is empty.
            int start = Arrays.asList(getStartActivities()).indexOf(Storage.getStartActivityId(context));
            startsWith.setText(start >= 0 ? startLabels[start] : "");

            String[] privacyLabels = getResources().getStringArray(R.array.support_privacy);
            // The ordinal indexes the labels directly, so support_privacy needs one entry per
            // PostPrivacy constant, in the same order.
            postPrivacy.setText(privacyLabels[Storage.getDefaultPostPrivacy(context).ordinal()]);

            facebook.setImageResource(isFacebookLinked() ? R.drawable.checkbox_on_background : R.drawable.checkbox_off_background);
            twitter.setImageResource(isTwitterLinked() ? R.drawable.checkbox_on_background : R.drawable.checkbox_off_background);
        }

        private MenuEnum[] getStartActivities() {
            return ((EventsApplication) getActivity().getApplication()).getActivityNavigator().getStartActivities();
        }

        /**
         * The labels of settings_start_activities follow the navigator's start screens in order.
         */
        private void pickStartScreen() {
            final MenuEnum[] starts = getStartActivities();
            // A stored screen that is not in the list gives -1, and the dialog then opens with
            // nothing checked.
            int current = Arrays.asList(starts).indexOf(Storage.getStartActivityId(getActivity()));
            new AlertDialog.Builder(getActivity())
                    .setSingleChoiceItems(R.array.settings_start_activities, current, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is a position in the label array, and it is used as an index
                            // into the same navigator list.
                            Storage.saveStartActivityId(getActivity(), starts[which]);
                            dialog.dismiss();
                            update();
                        }
                    })
                    .show();
        }

        /**
         * The labels of support_privacy follow the PostPrivacy constants in order.
         */
        private void pickPostPrivacy() {
            int current = Storage.getDefaultPostPrivacy(getActivity()).ordinal();
            new AlertDialog.Builder(getActivity())
                    .setSingleChoiceItems(R.array.support_privacy, current, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The reverse of the ordinal mapping in update: position 0 is the
                            // first PostPrivacy constant.
                            Storage.saveDefaultPostPrivacy(getActivity(), PostPrivacy.values()[which]);
                            dialog.dismiss();
                            update();
                        }
                    })
                    .show();
        }

        private boolean isFacebookLinked() {
            // Linked if the server settings say so or a Facebook token is stored locally.
            return Storage.getFacebookAccauntSettings(getActivity()) || !TextUtils.isEmpty(Storage.getFBAccessToken(getActivity()));
        }

        private boolean isTwitterLinked() {
            // Linked if the server settings say so or any Twitter token is stored, whether or not
            // it is empty.
            return Storage.getTwitterAccauntSettings(getActivity()) || Storage.getTwToken(getActivity()) != null;
        }

        /**
         * Runs the Twitter sign-in; it talks to Twitter, so it runs off the UI thread, and the page
         * is refreshed when it ends.
         */
        private void linkTwitter() {
            // The application context is used so the sign-in does not hold on to this activity.
            final TwitterSharing twitterSharing = TwitterSharing.init(getActivity().getApplicationContext());
            // Both outcomes only refresh the checkbox; they may be called on the sign-in thread,
            // so the refresh is posted to the UI handler.
            final ProviderLoginListener listener = new ProviderLoginListener() {
                @Override
                public void loginError() {
                    refreshLater();
                }

                @Override
                public void loginComplete() {
                    refreshLater();
                }
            };
            new Thread(new Runnable() {
                @Override
                public void run() {
                    twitterSharing.login(listener);
                }
            }).start();
        }

        private void refreshLater() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The sign-in can end after the user has left the page.
                    if (getActivity() != null) {
                        update();
                    }
                }
            });
        }

        /**
         * Forgets the user on this device and goes back to the start, which asks for a login.
         */
        private void logout() {
            // The application context stays usable after getActivity().finish() below.
            Context context = getActivity().getApplicationContext();
            // Services are stopped first, then the stored user data, cookies and Twitter state are
            // cleared.
            TaskUtils.stopServices(context);
            Storage.resetAll(context);
            clearWebView(context);
            // getInstance can be null when Twitter sharing was never set up in this process.
            if (TwitterSharing.getInstance() != null) {
                TwitterSharing.getInstance().reset();
            }

            Intent intent = new Intent(context, SplashActivity.class);
            // NEW_TASK with CLEAR_TASK drops every screen of the signed-in session, so Back cannot
            // return to them.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
        }
    }
}
