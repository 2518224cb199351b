/*
 * Shows the replies under one comment of a post and lets the user add, copy, edit and delete
 * replies. onCreate reads the post, comment and focused-reply ids from the intent, wires up the
 * list and input box, and fetches the first page; later pages are requested through onLoadMore.
 * Page loads and edits go out through the shared NetworkManager with a tag and come back to
 * onResponseReceived, which branches on that tag. A new reply uses its own callback so it can
 * update the exact row it inserted. The adapter's list is the shared state: each path changes it
 * directly and then notifies the adapter.
 */
package com.cyberel.socialapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.cyberel.socialapp.adapter.CommentsAdapter;
import com.cyberel.socialapp.dataset.Comment;
import com.cyberel.socialapp.utils.NetworkManager;
import com.cyberel.socialapp.utils.SessionManager;
import com.cyberel.socialapp.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

/**
 * Serves as the network auth listener, the response listener and the adapter's item click
 * listener, so all three sets of callbacks land here.
 */
public class Replies extends AppCompatActivity implements NetworkManager.onAuthorizationListener, NetworkManager.onAPIResponseListener, CommentsAdapter.ItemOnClickListener {
    SessionManager sessionManager;
    NetworkManager networkManager;
    CommentsAdapter commentsAdapter;
    RecyclerView recyclerView;
    Toolbar toolbar;
    ProgressBar progressBar;
    View errorLayout;
    ImageButton btnSend;
    EditText txtComment;
    ProgressDialog progressDialog;
    /**
     * Ids taken from the intent extras and placed in the replies, add and delete URL paths;
     * sending a reply runs them through Integer.parseInt, so they must be numeric strings.
     */
    String post_id, comment_id;
    /**
     * The initial "0" is replaced in onCreate by the reply_id extra, which is null if the intent
     * lacks it; each page request sends it as focusComment.
     */
    String reply_id = "0";
    /**
     * Offset of the most recent paged request, recorded by loadComments(int).
     */
    int from = 0;

    /**
     * Opens the screen for one comment thread; reply_id names a reply that is passed to the server
     * as focusComment. A caller holding an Activity binds to this overload because it is more
     * specific than the Context one.
     */
    public static void startActivity(Activity activity, String post_id, String comment_id, String reply_id) {
        Intent intent = new Intent(activity, Replies.class);
        intent.putExtra("post_id", post_id);
        intent.putExtra("comment_id", comment_id);
        intent.putExtra("reply_id", reply_id);
        activity.startActivity(intent);
    }

    public static void startActivity(Context context, String post_id, String comment_id, String reply_id) {
        Intent intent = new Intent(context, Replies.class);
        intent.putExtra("post_id", post_id);
        intent.putExtra("comment_id", comment_id);
        intent.putExtra("reply_id", reply_id);
        context.startActivity(intent);
    }

    @Override
    public boolean onLoadMore(View view, int position) {
        loadComments(commentsAdapter.getItemCount() - 1);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replies);
        post_id = getIntent().getStringExtra("post_id");
        comment_id = getIntent().getStringExtra("comment_id");
        reply_id = getIntent().getStringExtra("reply_id");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back_white_large);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        sessionManager = new SessionManager(this);
        // The activity is passed as the context and as both listeners, so get and post calls made
        // without their own callback report to onResponseReceived and onAuthError here.
        networkManager = new NetworkManager(this, this, this);
        errorLayout = findViewById(R.id.serverErrorLayout);
        commentsAdapter = new CommentsAdapter(new ArrayList<Comment>(), this, this, true);
        recyclerView = findViewById(R.id.recyclerView);
        progressBar = findViewById(R.id.progressBar);
        btnSend = findViewById(R.id.btnSend);
        txtComment = findViewById(R.id.txtComment);
        commentsAdapter.setHasStableIds(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(commentsAdapter);

        // Send stays disabled until the text watcher sees at least two characters after trimming.
        btnSend.setEnabled(false);
        txtComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Example: "a" or " a " trims to length 1 and keeps the button off, while "ok"
                // turns it on.
                btnSend.setEnabled(txtComment.getText().toString().trim().length() > 1);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds an optimistic reply that is shown at once with inProgress set; nanoTime
                // gives it a local unique_id before the server assigns a real id.
                final Comment commentObj = new Comment();
                commentObj.unique_id = System.nanoTime();
                commentObj.inProgress = true;
                commentObj.user = sessionManager.getUserSession();
                // parseInt throws NumberFormatException if the extras are not numeric, so the
                // intent must carry numeric ids.
                commentObj.post_id = Integer.parseInt(post_id);
                commentObj.type = 1;
                commentObj.parentCommentId = Integer.parseInt(comment_id);
                commentObj.comment = txtComment.getText().toString();
                commentObj.time = Tools.getUTCTime();
                commentObj.content = "";
                // Only post_id, type and the text go in the body; the comment id travels in the
                // URL path.
                final HashMap<String, String> map = new HashMap<>();
                map.put("post_id", String.valueOf(commentObj.post_id));
                map.put("type", String.valueOf(commentObj.type));
                map.put("comment", txtComment.getText().toString());
                commentsAdapter.getCommentArrayList().add(commentObj);
                // Position captured at insertion; the success branch uses it to refresh the row.
                final int cPosition = commentsAdapter.getCommentArrayList().size() - 1;
                commentsAdapter.notifyItemInserted(cPosition);
                recyclerView.scrollToPosition(commentsAdapter.getItemCount() - 1);
                // A dedicated listener is used here instead of onResponseReceived so the callback
                // can reach commentObj and cPosition.
                networkManager.postCustom(String.format("https://app.example/api/v2/main.php/post/%s/comment/%s/reply/add", post_id, comment_id), map, sessionManager.getAuthorization(true), Priority.HIGH, "add_comment", new NetworkManager.onAPIResponseListener() {
                    @Override
                    public void onResponseReceived(JSONObject response, boolean isError, String tag) {
                        try {
                            // On failure the row stays in the list marked isError, and onMenuClick
                            // then offers only Retry for it.
                            if (isError) {
                                Toast.makeText(Replies.this, "Your reply wasn't posted", Toast.LENGTH_SHORT).show();
                                commentObj.inProgress = false;
                                commentObj.isError = true;
                                commentsAdapter.getCommentArrayList().set(commentsAdapter.getCommentArrayList().indexOf(commentObj), commentObj);
                                commentsAdapter.notifyItemChanged(commentsAdapter.getCommentArrayList().indexOf(commentObj));
                            } else {
                                // The server's id goes onto the row so later delete and edit calls
                                // target the stored reply.
                                commentObj.id = response.getJSONObject("comment").getInt("id");
                                commentObj.inProgress = false;
                                commentObj.isError = false;
                                commentsAdapter.getCommentArrayList().set(commentsAdapter.getCommentArrayList().indexOf(commentObj), commentObj);
                                commentsAdapter.notifyItemChanged(cPosition);
                            }
                        } catch (JSONException e) {
                            // A success response without the expected comment object closes the
                            // whole screen.
                            Toast.makeText(Replies.this, "Unexpected error", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
                // Runs right after the request is queued; the text has already been copied into
                // commentObj and map.
                resetComment();
            }
        });
        // Fetches the first page, starting from offset 0.
        loadComments();
    }

    /**
     * Emptying the box fires the text watcher and so also disables the send button; focus is then
     * dropped and the keyboard hidden.
     */
    public void resetComment() {
        txtComment.setText("");
        txtComment.clearFocus();
        hideInputKeyboard();
    }

    private void showInputKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) Replies.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null)
            return;

        // toggleSoftInput flips the current state, so calling this while the keyboard is shown
        // hides it.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void hideInputKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) Replies.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null)
            return;
        // The input box's window token tells the service which window's keyboard to close.
        inputMethodManager.hideSoftInputFromWindow(txtComment.getWindowToken(), 0);
    }

    /**
     * First-page load: shows the spinner and clears any earlier error before asking for replies
     * from offset 0 around the focused reply.
     */
    private void loadComments() {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        HashMap<String, String> map = new HashMap<>();
        map.put("from", "0");
        map.put("focusComment", reply_id);
        networkManager.get(String.format("https://app.example/api/v2/main.php/post/%s/comment/%s/replies", post_id, comment_id), map, sessionManager.getAuthorization(true), Priority.HIGH, "get_replies");
    }

    /**
     * Later-page load: the same request as the first page but from the given offset and without
     * the spinner; the same get_replies branch handles the response.
     */
    private void loadComments(int from) {
        this.from = from;
        errorLayout.setVisibility(View.GONE);
        final HashMap<String, String> map = new HashMap<>();
        map.put("from", String.valueOf(from));
        map.put("focusComment", reply_id);
        networkManager.get(String.format("https://app.example/api/v2/main.php/post/%s/comment/%s/replies", post_id, comment_id), map, sessionManager.getAuthorization(true), Priority.HIGH, "get_replies");
    }

    @Override
    public void onProfileClick(View view, int position, Comment comment) {
        // Opens the profile of the reply's author.
        Profile.startActivity(this, comment.user);
    }

    @Override
    public void onContentClick(View view, int position, Comment comment) {

    }

    @Override
    public void onReactClick(View view, int position, Comment comment) {

    }

    @Override
    public void onViewReacts(View view, int position, Comment comment) {

    }

    @Override
    public void onReplyClick(View view, int position, Comment comment) {

    }

    @Override
    public void onViewRepliesClick(View view, int position, Comment comment) {

    }

    @Override
    public void onMenuClick(View view, int position, final Comment item) {
        // Rows still waiting on the server get no menu, so they cannot be copied, deleted or
        // edited before they have a server id.
        if (item.inProgress)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogLight);
        final ArrayList<String> items = new ArrayList<>();
        // The options are built in order and the click index below maps onto them. A failed row
        // offers only Retry. Other rows offer Copy at 0, plus Delete at 1 and Edit at 2 for the
        // viewer's own reply; a reply the viewer does not own shows only Copy, so indices 1 and 2
        // are never reached for it.
        if (item.isError) {
            items.add("Retry");
        } else {
            items.add("Copy to clipboard");
            if (item.viewer_own)
                items.add("Delete comment");
            if (item.viewer_own)
                items.add("Edit comment");
        }

        builder.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (item.isError) {

                } else {
                    if (i == 0) {
                        ClipboardManager clipboard = (ClipboardManager) Replies.this.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The stored text is HTML; it is turned into plain text, and trailing
                        // whitespace left by the conversion is dropped before copying.
                        ClipData clip = ClipData.newPlainText("comment", Tools.trimTrailingWhitespace(Html.fromHtml(item.comment)).toString());
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(Replies.this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                        }
                    } else if (i == 1) {
                        try {
                            // The index is read before removal so notifyItemRemoved gets the old
                            // position. The row is removed locally before the request is sent, and
                            // onResponseReceived has no branch for the delete_reply tag, so the
                            // screen does not react to the result.
                            int index = commentsAdapter.getCommentArrayList().indexOf(item);
                            commentsAdapter.getCommentArrayList().remove(item);
                            commentsAdapter.notifyItemRemoved(index);
                            networkManager.post(String.format("https://app.example/api/v2/main.php/post/%s/comment/%s/reply/%s/delete", post_id, comment_id, item.id), null, sessionManager.getAuthorization(true), Priority.HIGH, "delete_reply");
                        } catch (Exception e) {

                        }
                    } else if (i == 2) {
                        View v = getLayoutInflater().inflate(R.layout.dialog_edit_post, null);
                        final EditText txtDescription = v.findViewById(R.id.txtDescription);
                        // Prefills the editor with the current HTML text rendered into the field.
                        Tools.setTextViewHTMLNonClickable(Replies.this, txtDescription, item.comment);
                        txtDescription.setHint("Enter your comment here");

                        new AlertDialog.Builder(Replies.this, R.style.DialogLight)
                                .setTitle("Edit your comment")
                                .setMessage("You can only edit the comment. You cannot mention someone else while editing.")
                                .setView(v)
                                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The check uses untrimmed length, so any text of two or
                                        // more characters is accepted, spaces included.
                                        if (txtDescription.getText().toString().length() > 1) {
                                            HashMap<String, String> map = new HashMap<>();
                                            // The edited text is turned back into HTML with
                                            // trailing whitespace trimmed, matching the stored
                                            // format that the copy action parses.
                                            map.put("comment", Tools.trimTrailingWhitespace(Html.toHtml(txtDescription.getEditableText())).toString());
                                            // The URL uses the reply's own post_id and id; the
                                            // progress dialog shown next stays up until the
                                            // edit_comment branch of onResponseReceived dismisses
                                            // it.
                                            networkManager.post(String.format("https://app.example/api/v2/main.php/post/%s/comment/%s/edit", item.post_id, item.id), map, sessionManager.getAuthorization(true), Priority.HIGH, "edit_comment");
                                            dialog.dismiss();
                                            progressDialog.setMessage("Editing your comment..");
                                            progressDialog.show();
                                        } else {
                                            Toast.makeText(Replies.this, "You cannot add a blank comment.", Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                        }
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                }
            }
        }).show();
    }

    @Override
    public void onResponseReceived(JSONObject response, boolean isError, String tag) {
        if (tag.equals("get_replies")) {
            if (response != null) {
                progressBar.setVisibility(View.GONE);
                try {
                    if (isError) {
                        // An empty list gets the full error layout; otherwise the loaded replies
                        // stay and only the trailing null marker is dropped.
                        if (commentsAdapter.getItemCount() == 0)
                            errorLayout.setVisibility(View.VISIBLE);
                        else {
                            commentsAdapter.getCommentArrayList().remove(null);
                            commentsAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Each page removes the old null marker, appends the new replies and adds
                        // a null marker at the end when the page held 10 or more, which signals
                        // that another page may exist. For example, a page of 10 adds the marker,
                        // a page of 7 does not, and an empty page just clears it.
                        JSONArray commentsJSONArray = response.getJSONArray("replies");
                        if (commentsJSONArray.length() > 0) {
                            commentsAdapter.getCommentArrayList().remove(null);
                            for (int i = 0; i < commentsJSONArray.length(); i++) {
                                commentsAdapter.getCommentArrayList().add(new Comment().setupCommentFromJSON(commentsJSONArray.getJSONObject(i)));
                            }
                            if (commentsJSONArray.length() > 9) {
                                commentsAdapter.getCommentArrayList().add(null);
                            }
                            commentsAdapter.notifyDataSetChanged();
                        } else {
                            commentsAdapter.getCommentArrayList().remove(null);
                            commentsAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON is handled like a server error, and the marker is removed in
                    // either case.
                    if (commentsAdapter.getItemCount() == 0)
                        errorLayout.setVisibility(View.VISIBLE);
                    commentsAdapter.getCommentArrayList().remove(null);
                    commentsAdapter.notifyDataSetChanged();
                }
            } else {
                progressBar.setVisibility(View.GONE);
                if (commentsAdapter.getItemCount() == 0)
                    errorLayout.setVisibility(View.VISIBLE);
                Toast.makeText(this, R.string.internet_info1, Toast.LENGTH_SHORT).show();
                // The null marker stays in the list and only its row is refreshed.
                if (commentsAdapter.getCommentArrayList().indexOf(null) != -1) {
                    commentsAdapter.notifyItemChanged(commentsAdapter.getCommentArrayList().indexOf(null));
                }
            }
        } else if (tag.equals("edit_comment")) {
            progressDialog.dismiss();
            if (response != null) {
                try {
                    if (isError) {
                        Toast.makeText(this, "Unexpected error while editing your comment", Toast.LENGTH_SHORT).show();
                    } else {
                        int commentId = response.getJSONObject("comment").getInt("id");
                        // ArrayList.indexOf uses Comment.equals, so finding the row from a Comment
                        // built with only the id depends on that equality matching by id.
                        int cIndex = commentsAdapter.getCommentArrayList().indexOf(new Comment(commentId));
                        if (cIndex != -1) {
                            Comment comment = commentsAdapter.getCommentArrayList().get(cIndex);
                            // Only the text is taken from the server's copy; the row keeps its
                            // other fields.
                            comment.comment = response.getJSONObject("comment").getString("comment");
                            commentsAdapter.getCommentArrayList().set(cIndex, comment);
                            commentsAdapter.notifyItemChanged(cIndex);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onAuthError(JSONObject response, ANError e, String tag) {
        // Code 403 is shown as a request to update the app; every other error code gets a generic
        // no-response message.
        if (e.getErrorCode() == 403) {
            Toast.makeText(this, "Server denied the request. Please update your app.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Server is not responding to request.", Toast.LENGTH_SHORT).show();
        }
    }
}
