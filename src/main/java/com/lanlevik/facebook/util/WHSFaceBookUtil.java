/*
 * Wraps the Facebook SDK session for one activity. A lazily created shared instance forwards that
 * activity's lifecycle events to a UiLifecycleHelper and tracks a single pending action, which is
 * a login, logout or post. The public start methods set the pending action and either run it at
 * once through handlePendingAction or leave it for the status callback, which routes each session
 * change through onSessionStateChange. handlePendingAction clears the action before it runs it,
 * and any step that must first ask for a permission sets the action again, so the action resumes
 * on the next opened state. Results reach the game through static RavenmarkMercs notify methods.
 */
package com.lanlevik.facebook.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.lanlevik.ravenmarkmercs.R;
import com.lanlevik.ravenmarkmercs.RavenmarkMercs;

import java.util.Arrays;
import java.util.Date;

public class WHSFaceBookUtil {
	
	/**
	 * The activity given to the first sharedInstance call, used for UI-thread work, dialogs and
	 * permission requests.
	 */
	public Activity activitySingleton;

	public UiLifecycleHelper uiHelper;
	/**
	 * Bundle key under which pendingAction's enum name is saved and later restored.
	 */
	public final String PENDING_ACTION_BUNDLE_KEY = "com.lanlevik.ravenmarkmercs:PendingAction";

	public Bundle sdInstanceState;

	private static WHSFaceBookUtil fbutil = null;

	public enum PendingAction {
		NONE, LOGIN, LOGOUT, POST_STATUS_UPDATE
	}

	/**
	 * Only one action can wait at a time, so a newer start call replaces an older pending one.
	 */
	public PendingAction pendingAction = PendingAction.NONE;

	public static Session active_session;
	public static String userId;
	public static String userName;
	
	/**
	 * Set in facebookUtilOnCreate; when true, a post goes through the feed web dialog instead of a
	 * direct status update.
	 */
	public boolean canPresentShareDialog;
	/**
	 * Kept so that a post deferred until the session opens or a permission is granted still has
	 * its content.
	 */
	public String title;
	public String imageUrl;
	public String url;
	public String description;

	// create a singleton
	public static WHSFaceBookUtil sharedInstance(Activity activity) {
		// Only the first call's activity is stored; later calls return the same instance even when
		// they pass a different activity.
		if (fbutil == null) {
			fbutil = new WHSFaceBookUtil(activity);
		}

		return fbutil;

	}

	private WHSFaceBookUtil(Activity activity) {
		activitySingleton = activity;
	}

	public void facebookUtilOnCreate(Bundle savedInstanceState) {
		// callback is a field initializer, so it is already set when the constructor has run and
		// this line executes. The other lifecycle forwarders skip the helper while it is still
		// null.
		uiHelper = new UiLifecycleHelper(activitySingleton, callback);

		if (uiHelper != null) {
			uiHelper.onCreate(savedInstanceState);
		}

		// A bundle written by facebookUtilOnSaveInstanceState holds a valid enum name, which
		// valueOf turns back into the pending action.
		if (savedInstanceState != null) {
			String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
			pendingAction = PendingAction.valueOf(name);
		}

		canPresentShareDialog = FacebookDialog.canPresentShareDialog(activitySingleton, 
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG);

	}

	public void facebookUtilOnSaveInstanceState(Bundle outState) {
		if (uiHelper != null) {
			uiHelper.onSaveInstanceState(outState);
		}

		outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
	}

	public void facebookUtilOnActivityResult(int requestCode, int resultCode, Intent data) {
		if (uiHelper != null) {
			// Results are passed with dialogCallback, whose handlers do nothing, so share dialog
			// outcomes are ignored.
			uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
		}
	}

	public void facebookUtilOnPause() {
		if (uiHelper != null) {
			uiHelper.onPause();
		}
	}

	public void facebookUtilOnResume() {
		// Replays the current session state on resume so that an action left pending while paused
		// can run. With a null exception only an opened state has any effect.
		Session session = Session.getActiveSession();
		if (session != null &&
				(session.isOpened() || session.isClosed()) ) {
			onSessionStateChange(session, session.getState(), null);
		}
		if (uiHelper != null) {
			uiHelper.onResume();
		}
	}

	public void facebookUtilOnDestroy() {
		if (uiHelper != null) {
			uiHelper.onDestroy();
			
		}
	
	}

	/**
	 * A cancel, authorization or unsupported-operation error while an action is pending shows an
	 * alert, reports a login failure and drops the action. An OPENED or OPENED_TOKEN_UPDATED state
	 * runs the pending action, and every other state or exception is ignored.
	 */
	private void onSessionStateChange(Session session, SessionState state, final Exception exception) {
		if (pendingAction != PendingAction.NONE &&
				(exception instanceof FacebookOperationCanceledException ||
						exception instanceof FacebookAuthorizationException ||
						exception instanceof UnsupportedOperationException)) {

			if (exception.getMessage() != null) {
				activitySingleton.runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(activitySingleton)
						.setTitle(R.string.alert)
						.setMessage(exception.getMessage())
						.setPositiveButton(android.R.string.ok, null).show();
					}
				});
			} else {
				activitySingleton.runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(activitySingleton)
						.setTitle(R.string.alert)
						.setMessage(R.string.facebook_general_issue)
						.setPositiveButton(android.R.string.ok, null).show();
					}
				});
			}
			RavenmarkMercs.notifyOfFacebookLoginFailure();
			// Clearing the action stops a later session open from retrying the failed request.
			pendingAction = PendingAction.NONE;
		} else if (state == SessionState.OPENED_TOKEN_UPDATED) {
			handlePendingAction();
		} else if (state == SessionState.OPENED) {
			handlePendingAction();
		}
	}

	/**
	 * Reposts each session change to the UI thread. When call already runs on the UI thread,
	 * runOnUiThread runs the task at once, so an exception thrown inside onSessionStateChange also
	 * lands in the catch below.
	 */
	public Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(final Session session, final SessionState state, final Exception exception) {
			try {
				activitySingleton.runOnUiThread(new Runnable() {
					public void run() {
						onSessionStateChange(session, state, exception);
					}
				});
			} catch (Exception e) {
				// show the error to the user and report the failed login
				activitySingleton.runOnUiThread(new Runnable() {
					public void run() {
						if (exception != null) {
							if (exception.getMessage() != null) {
								new AlertDialog.Builder(activitySingleton)
								.setTitle(R.string.alert)
								.setMessage(exception.getMessage())
								.setPositiveButton(android.R.string.ok, null).show();
							} else {
								new AlertDialog.Builder(activitySingleton)
								.setTitle(R.string.alert)
								.setMessage(R.string.facebook_general_issue)
								.setPositiveButton(android.R.string.ok, null).show();
							}
						} else {
							new AlertDialog.Builder(activitySingleton)
							.setTitle(R.string.alert)
							.setMessage(R.string.facebook_general_issue)
							.setPositiveButton(android.R.string.ok, null).show();
						}
						RavenmarkMercs.notifyOfFacebookLoginFailure();
					}
				});
			}
		}
	};

	/**
	 * Both handlers are empty, so results from FacebookDialog calls pass through without any
	 * effect.
	 */
	public FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
		}
	};

	public void facebookStartLogin() {
		// LOGIN is set before opening, so the callback's opened state leads on to
		// facebookLoginRequest.
		pendingAction = PendingAction.LOGIN;
		activitySingleton.runOnUiThread(new Runnable() {
			public void run() {
				Session session = Session.getActiveSession();
				// A session that is neither opened nor closed can still be opened with the read
				// permissions. Otherwise a new active session is opened, with login UI allowed.
				if (!session.isOpened() && !session.isClosed()) {
					session.openForRead(new Session.OpenRequest(activitySingleton)
					.setPermissions(Arrays.asList("public_profile", "email"))
					.setCallback(callback));
				} else {
					// Passing true allows the SDK to show its login UI when opening the active
					// session.
					Session.openActiveSession(activitySingleton, true, callback);
				}
			}
		});
	}

	public void facebookStartPublish(String title, String imageUrl, 
			String url, String description) {
		
		// The content is stored before the session check, so a post that waits for the session
		// still has it.
		this.title = title;
		this.imageUrl = imageUrl;
		this.url = url;
		this.description = description;
		
		Session session = Session.getActiveSession();
		// Without an active session, nothing is posted and no action is left pending. A session
		// that is not open yet keeps the post pending until it opens.
		if (session != null){
			pendingAction = PendingAction.POST_STATUS_UPDATE;
			if (session.isOpened()) {
				handlePendingAction();
			}
		}
	}

	public void facebookStartLogout() {
		pendingAction = PendingAction.LOGOUT;
		// Runs at once whatever the session state, because facebookLogoutRequest handles both open
		// and closed sessions.
		handlePendingAction();
	}

	public boolean facebookIsLoggedIn() {
		return (Session.getActiveSession() != null && Session.getActiveSession().isOpened());
	}

	/**
	 * The action is cleared before dispatch so that a request can re-arm it. For example, a
	 * POST_STATUS_UPDATE without publish_actions is cleared to NONE, set again by
	 * facebookPostStatusUpdateRequest, and run again on the token update that follows the grant.
	 */
	private void handlePendingAction() {
		PendingAction previouslyPendingAction = pendingAction;
		pendingAction = PendingAction.NONE;

		switch (previouslyPendingAction) {
		
		case POST_STATUS_UPDATE:
			facebookPostStatusUpdateRequest(title, imageUrl, url, description);
			break;

		case LOGIN:
			facebookLoginRequest();
			break;
			
		case LOGOUT:
			facebookLogoutRequest();
			break;
			
		case NONE:
		default:
			break;
		}
	}

	/**
	 * Runs on the UI thread. Without the email permission it asks for it and re-arms LOGIN. With
	 * the permission it fetches the user and reports the id, name, access token and expiration
	 * date text to the game.
	 */
	private void facebookLoginRequest() {
		class OneShotTask implements Runnable {
			public void run() {
				if (!hasEmailPermission()) {
					Session.getActiveSession().requestNewReadPermissions(new Session.NewPermissionsRequest(activitySingleton, "email"));
					// Re-arming LOGIN makes the session update that follows the permission grant
					// call this method again.
					pendingAction = PendingAction.LOGIN;
				} else {

					// Request the user's id and name
					Request request = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								// notify game that we have logged into facebook
								RavenmarkMercs.notifyOfFacebookLoginSuccess(user.getId(), user.getName(), 
										Session.getActiveSession().getAccessToken(), 
										Session.getActiveSession().getExpirationDate().toString());
							
							} else {
								// A null user means the request returned no profile, so the player
								// sees an alert and the game is told that login failed.
								activitySingleton.runOnUiThread(new Runnable() {
									public void run() {
										new AlertDialog.Builder(activitySingleton)
										.setTitle(R.string.alert)
										.setMessage(R.string.facebook_start_session_failure)
										.setPositiveButton(android.R.string.ok, null).show();
									}
								});
								RavenmarkMercs.notifyOfFacebookLoginFailure();
							}
						}
					});			

					// The request runs asynchronously, and its callback is the only place where
					// login success or failure is reported.
					request.executeAsync();
				}
			}
		}
		activitySingleton.runOnUiThread(new OneShotTask());		
	}

	private void facebookLogoutRequest() {	
		Session session = Session.getActiveSession();
		 
		// Only a session that is not already closed is closed and has its token cleared, yet the
		// game is told of the logout in every case.
		if (session != null && !session.isClosed()) {
		      session.closeAndClearTokenInformation();
		    }
		
		RavenmarkMercs.notifyOfFacebookLogout();
	}

	private void facebookPostStatusUpdateRequest(final String title, final String imageUrl,
			final String url, final String description) {
		// Without publish_actions, the permission is requested on the UI thread and the post is
		// re-armed right away on the calling thread, so it is already pending when the grant's
		// session update arrives.
		if (!hasPublishPermission()) {

			activitySingleton.runOnUiThread(new Runnable() {
				public void run() {
					Session.getActiveSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(activitySingleton, "publish_actions"));
				}
			});
			pendingAction = PendingAction.POST_STATUS_UPDATE;
		} else if (canPresentShareDialog) {
			class OneShotTask implements Runnable {
				public void run() {	
					Bundle params = new Bundle();
			        params.putString("applicationName", "RAVENMARK: Mercenaries");
			        params.putString("name", "RAVENMARK: Mercenaries");
			        params.putString("caption", title);
			        params.putString("picture", imageUrl);
			        params.putString("description", description);
			        params.putString("link", url);
			        params.putString("app_id", "YOUR_FACEBOOK_APP_ID");
					
			        // The feed dialog is filled from the stored title, image, link and
			        // description, and its completion listener ignores the outcome.
			        WebDialog feedDialog = (
			                new WebDialog.FeedDialogBuilder(activitySingleton,
			                        Session.getActiveSession(),
			                        params))
			            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
							
							@Override
							public void onComplete(Bundle values, FacebookException error) {
							}
							
						}).build();
			       feedDialog.show();

				}
			}					
			activitySingleton.runOnUiThread(new OneShotTask());		

		} else if (hasPublishPermission()) {

			class OneShotTask implements Runnable {
				public void run() {

					Bundle parameters = new Bundle();
			        parameters.putString("applicationName", "RAVENMARK: Mercenaries");
			        parameters.putString("name", "RAVENMARK: Mercenaries");
			        parameters.putString("caption", title);
			        parameters.putString("picture", imageUrl);
			        parameters.putString("description", description);
			        parameters.putString("link", url);
			      
		
					// The status text is the status_update resource formatted with a fixed name
					// and the current date's toString.
					String message = activitySingleton.getString(R.string.status_update, "Victor",
							(new Date().toString()));
					
					Request request = Request
							.newStatusUpdateRequest(Session.getActiveSession(), message, null, null,
									new Request.Callback() {
								@Override
								public void onCompleted(Response response) {			
								}
							});
					// The feed-style fields are merged into the request after it is built, so the
					// post carries them together with the message.
					request.getParameters().putAll(parameters);
					request.executeAsync();
				}
			}
			activitySingleton.runOnUiThread(new OneShotTask());
			
		} else {
			pendingAction = PendingAction.POST_STATUS_UPDATE;
		}
	}

	private void showPublishResult(String message, GraphObject result, FacebookRequestError error) {
		String alertMessage, alertTitle;

		if (error == null) {
			alertTitle = activitySingleton.getString(R.string.success);
		} else {
			alertMessage = error.getErrorMessage();
		}
	}

	/**
	 * Builds a native share dialog builder with the same application name, caption, picture,
	 * description and link that the feed dialog uses.
	 */
	private FacebookDialog.ShareDialogBuilder createShareDialogBuilder(String title, String imageUrl,
			String url, String description) {

		return new FacebookDialog.ShareDialogBuilder(activitySingleton)
		.setApplicationName("RAVENMARK: Mercenaries")
		.setName("RAVENMARK: Mercenaries")
		.setCaption(title)
		.setPicture(imageUrl)
		.setDescription(description)
		.setLink(url);

	}

	/**
	 * False when there is no active session; otherwise true only if publish_actions is among its
	 * granted permissions.
	 */
	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		return session != null && session.getPermissions().contains("publish_actions");
	}

	/**
	 * Same check as hasPublishPermission, but for the email permission that facebookLoginRequest
	 * needs.
	 */
	private boolean hasEmailPermission() {
		Session session = Session.getActiveSession();
		return session != null && session.getPermissions().contains("email");
	}
	
	/**
	 * Implements the older SDK's dialog listener with every callback left empty, so a dialog using
	 * it ignores completion, errors and cancellation.
	 */
	public class PostStatusDialogListener implements Facebook.DialogListener {

		@Override
		public void onComplete(Bundle values) {
		}

		@Override
		public void onFacebookError(FacebookError e) {
		}

		@Override
		public void onError(DialogError e) {
		}

		@Override
		public void onCancel() {
		}
		
	}
}
