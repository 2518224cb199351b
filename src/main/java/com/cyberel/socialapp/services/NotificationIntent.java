/*
 * Turns a tapped notification into the screen it refers to. showNotification puts the Notification
 * and its sender User as Parcelable extras on the PendingIntent for this IntentService.
 * onHandleIntent reads them on the service's worker thread and starts Profile, PostActivity,
 * FriendRequests or Replies by the notification's action. handleNotification does the same routing
 * for callers that already hold both objects, through the target screens' own start helpers.
 */
package com.cyberel.socialapp.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.cyberel.socialapp.FriendRequests;
import com.cyberel.socialapp.PostActivity;
import com.cyberel.socialapp.Profile;
import com.cyberel.socialapp.Replies;
import com.cyberel.socialapp.dataset.Notification;
import com.cyberel.socialapp.dataset.Post;
import com.cyberel.socialapp.dataset.User;

public class NotificationIntent extends IntentService {

	/**
	 * A public no-argument constructor lets the system create the service when the PendingIntent
	 * fires; the name labels its worker thread.
	 */
	public NotificationIntent() {
		super("NotificationIntent");
	}

	public NotificationIntent(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		// Intents without a notification extra are ignored; the sender extra is read without a
		// check and is used only by the profile cases.
		if(intent.hasExtra("notification")) {
			Notification notificationObj = intent.getParcelableExtra("notification");
			User senderObj = intent.getParcelableExtra("sender");

			// Actions with no case here, such as post_shared, start nothing when tapped.
			switch(notificationObj.action) {
				case "follow":
				case "accept_request": {
					Intent i = new Intent(getApplicationContext(), Profile.class);
					i.putExtra("username", senderObj.username);
					// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
					// service context rather than from an activity.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(i);
					break;
				}

				case "comment_mentioned": {
					Intent i = new Intent(getApplicationContext(), PostActivity.class);
					// post_id is held as a string and parsed here; a value that is not a decimal
					// integer throws NumberFormatException and no screen opens. comment_id goes
					// along under focusCommentId.
					i.putExtra("postObj", new Post(Integer.parseInt(notificationObj.post_id)));
					i.putExtra("focusCommentId", notificationObj.comment_id);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(i);
					break;
				}

				case "friend_request": {
					Intent i = new Intent(getApplicationContext(), FriendRequests.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					break;
				}

				case "liked_post": {
					Intent i = new Intent(getApplicationContext(), PostActivity.class);
					i.putExtra("postObj", new Post(Integer.parseInt(notificationObj.post_id)));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(i);
					break;
				}

				case "add_post": {
					Intent i = new Intent(getApplicationContext(), PostActivity.class);
					i.putExtra("postObj", new Post(Integer.parseInt(notificationObj.post_id)));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(i);

					break;
				}

				case "add_comment": {
					Intent i = new Intent(getApplicationContext(), PostActivity.class);
					i.putExtra("postObj", new Post(Integer.parseInt(notificationObj.post_id)));
					i.putExtra("focusCommentId", notificationObj.comment_id);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(i);

					break;
				}

				case "liked_comment": {
					Intent i = new Intent(getApplicationContext(), PostActivity.class);
					i.putExtra("postObj", new Post(Integer.parseInt(notificationObj.post_id)));
					i.putExtra("focusCommentId", notificationObj.comment_id);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(i);
					break;
				}

				case "add_reply": {
					Intent i = new Intent(getApplicationContext(), Replies.class);
					// Replies receives the three ids as strings, without parsing.
					i.putExtra("post_id", notificationObj.post_id);
					i.putExtra("comment_id", notificationObj.comment_id);
					i.putExtra("reply_id", notificationObj.reply_id);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(i);
					break;
				}
			}
		}
	}

	/**
	 * Opens the screen for a notification from a caller's context. It also covers post_shared,
	 * which onHandleIntent does not. Comment actions pass comment_id as
	 * well, and add_reply passes the post, comment and reply ids.
	 */
	public static void handleNotification(Context context, Notification notificationObj, User senderObj) {
		// Post ids are parsed with Integer.parseInt as in onHandleIntent, and an action without a
		// case opens nothing.
		switch(notificationObj.action) {
			case "follow":
				Profile.startById(context, senderObj.username);
				break;

			case "accept_request":
				Profile.startById(context, senderObj.username);
				break;

			case "liked_post":
				PostActivity.startActivity(context, new Post(Integer.parseInt(notificationObj.post_id)));
				break;

			case "comment_mentioned":
				PostActivity.startActivity(context, new Post(Integer.parseInt(notificationObj.post_id)),
					notificationObj.comment_id);
				break;

			case "add_post":
				PostActivity.startActivity(context, new Post(Integer.parseInt(notificationObj.post_id)));
				break;

			case "add_comment":
				PostActivity.startActivity(context, new Post(Integer.parseInt(notificationObj.post_id)),
					notificationObj.comment_id);
				break;

			case "liked_comment":
				PostActivity.startActivity(context, new Post(Integer.parseInt(notificationObj.post_id)),
					notificationObj.comment_id);
				break;

			case "post_shared":
				PostActivity.startActivity(context, new Post(Integer.parseInt(notificationObj.post_id)));
				break;

			case "add_reply":
				Replies.startActivity(context, notificationObj.post_id, notificationObj.comment_id,
					notificationObj.reply_id);
				break;
		}
	}
}
