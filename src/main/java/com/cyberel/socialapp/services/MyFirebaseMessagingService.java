/*
 * Receives Firebase Cloud Messaging traffic for the app: Sinch call payloads go to the Sinch
 * client or start it, and other data messages are dispatched by their action key. When no
 * foreground process belongs to the app, showNotification parses the user and notification JSON,
 * loads the sender's picture through Glide and posts a system notification whose tap starts
 * NotificationIntent. When the app is in the foreground, broadCastNotification sends the same
 * objects over a local broadcast instead. Both paths store the notification in the local database
 * except for friend requests. onCreate must run first, since it builds the network, session and
 * database helpers the other methods use, and a refreshed token is posted to the backend with the
 * reply handled in onResponseReceived.
 */
package com.cyberel.socialapp.services;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sinch.android.rtc.SinchHelpers;
import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.dataset.Notification;
import com.cyberel.socialapp.dataset.User;
import com.cyberel.socialapp.helper.AppHelper;
import com.cyberel.socialapp.helper.DatabaseHandler;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

/**
 * Acts as both the API response listener and the authorization listener of its own NetworkManager,
 * so the reply to the token upload comes back to onResponseReceived with the tag given in the
 * request.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService implements NetworkManager.onAPIResponseListener,
	NetworkManager.onAuthorizationListener {

	/**
	 * Bound to the main looper; getImageFromURL posts its Glide requests here so they are started
	 * on the main thread rather than on the thread that delivered the message.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper());

	NetworkManager networkManager;
	SessionManager sessionManager;
	/**
	 * Holds the runnable most recently built by getImageFromURL; the Glide listeners remove
	 * pending posts of whatever runnable this field holds when a load finishes.
	 */
	Runnable myRunnable;
	DatabaseHandler dbHandler;

	/**
	 * Returns false if any process with foreground importance lists this app's package, and true
	 * otherwise. On API 21 and above it scans the running app processes; on older versions it
	 * checks whether the top activity of the front task belongs to this package.
	 */
	public static boolean isAppIsInBackground(Context context) {
		boolean isInBackground = true;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH) {
			List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
			for(ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
				if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					for(String activeProcess : processInfo.pkgList) {
						if(activeProcess.equals(context.getPackageName())) {
							isInBackground = false;
						}
					}
				}
			}
		} else {
			// getRunningTasks(1) asks for at most one task, the one in front, so index 0 is the
			// task the user currently sees.
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			if(componentInfo.getPackageName().equals(context.getPackageName())) {
				isInBackground = false;
			}
		}

		return isInBackground;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The service is passed as context and as both listeners; these helpers must exist before
		// onNewToken or onMessageReceived touch them.
		networkManager = new NetworkManager(this, this, this);
		sessionManager = new SessionManager(this);
		dbHandler = new DatabaseHandler(this);
	}

	@Override
	public void onNewToken(@NonNull String token) {
		super.onNewToken(token);

		// The token is sent under the key token with the session's authorization, and the tag
		// update_token is how onResponseReceived recognises the reply.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", token);

		networkManager.post("https://backend.example/socialapp/api/v2/main.php/update_token", params,
			sessionManager.getAuthorization(true), Priority.HIGH, "update_token");
	}

	@Override
	public void onMessageReceived(@NonNull RemoteMessage message) {
		super.onMessageReceived(message);

		// Sinch call pushes are checked before generic data handling: with no Sinch client the
		// sinch entry is handed to ServiceManager to start one, otherwise the whole data map is
		// relayed to the running client.
		if(SinchHelpers.isSinchPushPayload(message.getData())) {
			if(AppHelper.getInstance().getSinchClient() == null) {
				Log.e("Messaging", "client not running");
				Log.e("Messaging", "Data: " + message.getData().get("sinch"));
				ServiceManager.startSinch(this, message.getData().get("sinch"));
			} else {
				AppHelper.getInstance().getSinchClient().relayRemotePushNotificationPayload(
					message.getData());
			}
		} else {
			// A message with an empty data map carries nothing this code reads, so it is dropped.
			if(message.getData().size() <= 0) {
				return;
			}

			try {
				Map<String, String> dataMap = message.getData();
				Log.e("Firebase", dataMap.toString());
				// title and action are required: if either key is absent, get returns null and
				// toString throws, and the catch below logs it so the message is dropped. A
				// missing data key leaves an empty string, which new JSONObject rejects inside the
				// called method.
				String title = dataMap.get("title").toString();
				String action = dataMap.get("action").toString();
				String data = "";
				if(dataMap.containsKey("data")) {
					data = dataMap.get("data").toString();
				}

				// Order matters: the admin and new_messages actions are handled whether or not the
				// app is visible, and only the remaining actions depend on isAppIsInBackground.
				// admin_disable is accepted but produces no output.
				if(action.equals("admin_disable")) {
					// Nothing is shown for this action
				} else if(action.equals("admin_notification")) {
					showAdminNotification(title, data, "Admin notification", null);
				} else if(action.equals("new_messages")) {
					MessagingService.startServiceForeground(this);
				} else if(isAppIsInBackground(this)) {
					showNotification(action, data);
				} else {
					broadCastNotification(action, data);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Expects json shaped as {"user": {...}, "notification": {...}}. The sender's profile picture
	 * is copied onto the notification, both objects ride on an intent for NotificationIntent, and
	 * the switch picks text and channel by action. Unlisted actions show nothing but are still
	 * stored.
	 */
	public void showNotification(String action, String json) {
		try {
			Intent intent = new Intent(this, NotificationIntent.class);

			// A json without the user or notification object throws here or just below, and the
			// catch then skips both the notification and the database write.
			JSONObject data = new JSONObject(json);

			final User user = new User().setupUserFromJSON(data.getJSONObject("user"));
			final Notification notification = new Notification().setupNotificationFromJSON(
				data.getJSONObject("notification")).setProfilePicture(user.profilePicture);

			intent.putExtra("notification", notification);
			intent.putExtra("sender", user);

			// Each notification gets its own request code, so a later one does not replace the
			// extras of the PendingIntent attached to earlier notifications still shown.
			final PendingIntent pendingIntent = PendingIntent.getService(this, notification.id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Most cases load the picture first and post from the Glide callback, so the
			// notification appears later; this method does not wait for it. onFailed posts the
			// same text without an icon, so a failed load still notifies.
			switch(action) {
				case "follow":
					getImageFromURL(this, user.profilePicture, new ImageCallback() {
						@Override
						public void onSuccess(Bitmap bitmap) {
							// isMore() picks the plural string, which is given the sender name and
							// counts as text; the singular form gets only the name.
							showNotification("Social App", notification.isMore() ?
									String.format(getString(R.string.follows), notification.name, String.valueOf(notification.counts)) :
									String.format(getString(R.string.follow), notification.name),
								"When someone follows you", bitmap, pendingIntent);
						}

						@Override
						public void onFailed(String reason) {
							showNotification("Social App", notification.isMore() ?
									String.format(getString(R.string.follows), notification.name, String.valueOf(notification.counts)) :
									String.format(getString(R.string.follow), notification.name),
								"When someone follows you", null, pendingIntent);
						}
					});
					break;
				case "friend_request":
					// Posts without loading a picture; the plural string gets only the count. The
					// += raises pendingRequests on the session user and the new value is passed to
					// updatePendingRequests.
					showNotification("Social App", notification.isMore() ? String.format(
							getString(R.string.friend_requests), String.valueOf(notification.counts)) :
							String.format(getString(R.string.friend_request), notification.name),
						"New friend request", null, pendingIntent);
					sessionManager.updatePendingRequests(sessionManager.getUserSession().pendingRequests += 1);
					break;
				case "accept_request":
					getImageFromURL(this, user.profilePicture, new ImageCallback() {
						@Override
						public void onSuccess(Bitmap bitmap) {
							showNotification("Social App", String.format(getString(R.string.accept_request), notification.name),
								"Friend request accepted", bitmap, pendingIntent);
						}

						@Override
						public void onFailed(String reason) {
							showNotification("Social App", String.format(getString(R.string.accept_request), notification.name),
								"Friend request accepted", null, pendingIntent);
						}
					});
					break;
				case "liked_post":
					getImageFromURL(this, user.profilePicture, new ImageCallback() {
						@Override
						public void onSuccess(Bitmap bitmap) {
							showNotification("Social App", notification.isMore() ?
									String.format(getString(R.string.notification_likes), notification.name,
										String.valueOf(notification.counts)) :
									String.format(getString(R.string.notification_like), notification.name),
								"When post liked", bitmap, pendingIntent);
						}

						@Override
						public void onFailed(String reason) {
							showNotification("Social App", notification.isMore() ?
									String.format(getString(R.string.notification_likes), notification.name,
										String.valueOf(notification.counts)) :
									String.format(getString(R.string.notification_like), notification.name),
								"When post liked", null, pendingIntent);
						}
					});
					break;
				case "add_comment":
					getImageFromURL(this, user.profilePicture, new ImageCallback() {
						@Override
						public void onSuccess(Bitmap bitmap) {
							showNotification("Social App", String.format(getString(R.string.add_comment),
								notification.name), "When someone comments", bitmap, pendingIntent);
						}

						@Override
						public void onFailed(String reason) {
							showNotification("Social App", String.format(getString(R.string.add_comment),
								notification.name), "When someone comments", null, pendingIntent);
						}
					});
					break;
				case "add_reply":
					getImageFromURL(this, user.profilePicture, new ImageCallback() {
						@Override
						public void onSuccess(Bitmap bitmap) {
							showNotification("Social App", String.format(getString(R.string.add_reply),
								notification.name), "When someone replies on your comment", bitmap, pendingIntent);
						}

						@Override
						public void onFailed(String reason) {
							showNotification("Social App", String.format(getString(R.string.add_reply),
								notification.name), "When someone replies on your comment", null, pendingIntent);
						}
					});
					break;
				case "liked_comment":
					getImageFromURL(this, user.profilePicture, new ImageCallback() {
						@Override
						public void onSuccess(Bitmap bitmap) {
							showNotification("Social App", notification.isMore() ?
									String.format(getString(R.string.comment_likes), notification.name,
										String.valueOf(notification.counts)) :
									String.format(getString(R.string.comment_like), notification.name),
								"When someone likes your comment", bitmap, pendingIntent);
						}

						@Override
						public void onFailed(String reason) {
							showNotification("Social App", notification.isMore() ?
									String.format(getString(R.string.comment_likes), notification.name,
										String.valueOf(notification.counts)) :
									String.format(getString(R.string.comment_like), notification.name),
								"When someone likes your comment", null, pendingIntent);
						}
					});
					break;
				case "comment_mentioned":
					getImageFromURL(this, user.profilePicture, new ImageCallback() {
						@Override
						public void onSuccess(Bitmap bitmap) {
							showNotification("Social App", String.format(getString(R.string.comment_mentioned),
								notification.name), "When someone mentions you", bitmap, pendingIntent);
						}

						@Override
						public void onFailed(String reason) {
							showNotification("Social App", String.format(getString(R.string.comment_mentioned),
								notification.name), "When someone mentions you", null, pendingIntent);
						}
					});
					break;
				case "add_post":
					getImageFromURL(this, user.profilePicture, new ImageCallback() {
						@Override
						public void onSuccess(Bitmap bitmap) {
							showNotification("Social App", String.format(getString(R.string.someone_add_new_post), notification.name),
								"Someone added a new post", bitmap, pendingIntent);
						}

						@Override
						public void onFailed(String reason) {
							showNotification("Social App", String.format(getString(R.string.someone_add_new_post), notification.name),
								"Someone added a new post", null, pendingIntent);
						}
					});
					break;
			}

			// Friend requests are kept out of the local notification table; every other action,
			// including ones the switch did not match, is added.
			if(!action.equals("friend_request")) {
				dbHandler.addNotification(notification);
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Foreground path: parses the same JSON as showNotification, stores the notification except
	 * for friend requests, and broadcasts it with action, senderObj and notificationObj extras.
	 * Unlike showNotification, the sender's picture is not copied onto the notification.
	 */
	public void broadCastNotification(String action, String json) {
		try {
			JSONObject data = new JSONObject(json);

			Log.e("Database", "data: " + json);

			User user = new User().setupUserFromJSON(data.getJSONObject("user"));
			Notification notification = new Notification().setupNotificationFromJSON(
				data.getJSONObject("notification"));

			if(!action.equals("friend_request")) {
				dbHandler.addNotification(notification);
			}

			// LocalBroadcastManager delivers only to receivers registered in this process, under
			// the action notification_broadcast.
			LocalBroadcastManager broadCastManager = LocalBroadcastManager.getInstance(this);
			Intent i = new Intent("notification_broadcast");
			i.putExtra("action", action);
			i.putExtra("senderObj", user);
			i.putExtra("notificationObj", notification);
			broadCastManager.sendBroadcast(i);
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * json must hold a notification object with a content string and an isPlaySound boolean. There
	 * is no content intent, so a tap only dismisses it through auto-cancel. isPlaySound controls
	 * the custom sound on the builder and, from Android 8, sound, lights and vibration of the
	 * channel.
	 */
	private void showAdminNotification(String title, String json, String channelId, Bitmap iconBitmap) {
		try {
			JSONObject data = new JSONObject(json).getJSONObject("notification");
			String notificationText = data.getString("content");
			boolean isPlaySound = data.getBoolean("isPlaySound");
			// The sound is the app's raw resource open_ended, addressed by an android.resource URI
			// built from the package name and the resource id.
			Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.open_ended);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
			notificationBuilder.setContentTitle(title);
			notificationBuilder.setContentText(notificationText);
			notificationBuilder.setContentIntent(null);
			notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
			notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
			notificationBuilder.setAutoCancel(true);
			if(isPlaySound)
				notificationBuilder.setSound(uri);
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
				notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round));
			notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));

			if(iconBitmap != null) {
				notificationBuilder.setLargeIcon(iconBitmap);
			}

			NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// From Android 8 a notification needs a channel; channelId doubles as the channel name
			// users see in settings. Once a channel with this id exists, later calls do not change
			// its sound, lights or vibration.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.build();
				NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.enableLights(isPlaySound);
				notificationChannel.enableVibration(isPlaySound);
				if(isPlaySound)
					notificationChannel.setSound(uri, audioAttributes);
				notificationManager.createNotificationChannel(notificationChannel);
			}

			// The id is the current time in milliseconds cast to int, keeping its low 32 bits, so
			// notifications posted in different milliseconds get different ids and do not replace
			// each other.
			notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts one notification on the channel named by channelId, with the open_ended sound and,
	 * from Android 8, lights and vibration enabled unconditionally, and intent as the tap action.
	 * The id is time-based as in showAdminNotification.
	 */
	private void showNotification(String title, String message, String channelId, Bitmap iconBitmap, PendingIntent intent) {
		Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.open_ended);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(message);
		notificationBuilder.setContentIntent(intent);
		notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
		notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setSound(uri);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

		// The round launcher icon is set first and replaced only when iconBitmap is not null, so a
		// failed picture load still shows an icon.
		notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round));
		notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

		if (iconBitmap != null) {
			notificationBuilder.setLargeIcon(iconBitmap);
		}

		NotificationManager notificationManager =
			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION)
				.build();
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.enableLights(true);
			notificationChannel.enableVibration(true);
			notificationChannel.setSound(uri, audioAttributes);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
	}

	@Override
	public void onResponseReceived(JSONObject response, boolean isError, String tag) {
		// Only the update_token reply is handled: on success the token found at update.token is
		// saved in the session; error replies are ignored and a reply without that shape is only
		// logged.
		if(tag.equals("update_token")) {
			if(!isError) {
				try {
					String token = response.getJSONObject("update").getString("token");
					sessionManager.setFCMToken(token);
				} catch(JSONException e) {
					e.printStackTrace();
					Log.e("FirebaseService", "Unknown error updating token");
				}
			}
		}
	}

	@Override
	public void onAuthError(JSONObject response, ANError error, String tag) {
	}

	/**
	 * Loads URL as a circle-cropped bitmap for callback. The Glide request starts from a runnable
	 * posted to the main handler; submit() loads in the background, and the listener calls
	 * onSuccess or onFailed and then removes pending posts of the runnable in myRunnable.
	 * Returning false lets Glide go on with its normal handling.
	 */
	private void getImageFromURL(final Context context, final String URL, final ImageCallback callback) {
		myRunnable = new Runnable() {
			@Override
			public void run() {
				GlideApp.with(context).asBitmap().load(URL).apply(RequestOptions.circleCropTransform())
					.listener(new RequestListener<Bitmap>() {
						@Override
						public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
							callback.onFailed(e.getMessage());
							mainHandler.removeCallbacks(myRunnable);
							return false;
						}

						@Override
						public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
							callback.onSuccess(resource);
							mainHandler.removeCallbacks(myRunnable);
							return false;
						}
					}).submit();
			}
		};
		mainHandler.post(myRunnable);
	}

	/**
	 * Receives the result of getImageFromURL: onSuccess with the loaded bitmap, or onFailed with
	 * Glide's error message.
	 */
	public interface ImageCallback {
		void onSuccess(Bitmap bitmap);
		void onFailed(String reason);
	}
}
