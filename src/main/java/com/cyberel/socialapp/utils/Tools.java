package com.cyberel.socialapp.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import com.androidnetworking.common.Priority;
import com.cyberel.socialapp.Profile;
import com.cyberel.socialapp.dataset.Post;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens.
 */
public class Tools {

    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    /** Progress dialog of a running post report; closed by dismissProgressDialog. */
    private static ProgressDialog progressDialog;

    /** Mentions in comment HTML: <a href='userId'> (Html.toHtml writes double quotes). */
    private static final Pattern MENTION_PATTERN =
            Pattern.compile("<a\\s[^>]*?href\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

    /** Reasons offered when reporting a post; the chosen text is sent as "reason". */
    private static final String[] REPORT_REASONS = {
            "Spam",
            "Nudity or sexual content",
            "Hate speech or symbols",
            "Violence or dangerous content",
            "Harassment or bullying",
            "False information",
            "Something else"
    };

    /**
     * True for null, blank and the text "null" (how a JSON null reads through getString).
     */
    public static boolean isStringEmpty(String value) {
        return value == null || value.trim().isEmpty() || value.equals("null");
    }

    /**
     * Lets the user pick a reason, then reports the post through the given NetworkManager with
     * tag "report_post" while a progress dialog shows. The caller's response listener handles
     * the tag and closes the dialog with dismissProgressDialog.
     */
    public static void showReportDialog(final Activity activity, final Post post,
                                        final NetworkManager networkManager,
                                        final SessionManager sessionManager) {
        if (activity == null || activity.isFinishing() || post == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Why are you reporting this post?")
                .setItems(REPORT_REASONS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissProgressDialog();
                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setMessage("Reporting this post...");
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();

                        HashMap<String, String> body = new HashMap<>();
                        body.put("reason", REPORT_REASONS[which]);
                        // A repost shows the original post, so the original is reported.
                        networkManager.post(String.format(Locale.US,
                                "https://api.example/socialapp/api/v2/main.php/post/%d/report", post.getPostId()),
                                body, sessionManager.getAuthorization(true), Priority.HIGH, "report_post");
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Closes the report progress dialog, if one is showing.
     */
    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException ignored) {
                // The activity's window is already gone.
            }
            progressDialog = null;
        }
    }

    /**
     * The text without trailing whitespace (Html.fromHtml ends paragraphs with newlines). Spans
     * are kept; null gives "".
     */
    public static CharSequence trimTrailingWhitespace(CharSequence source) {
        if (source == null) {
            return "";
        }
        int end = source.length();
        while (end > 0 && Character.isWhitespace(source.charAt(end - 1))) {
            end--;
        }
        return source.subSequence(0, end);
    }

    /**
     * Now as "yyyy-MM-dd HH:mm:ss" in UTC, the format of the server's times.
     */
    public static String getUTCTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * The user ids of the mentions (<a href='id'>) in the HTML, in order; empty for null.
     */
    public static List<String> getAllTags(String html) {
        List<String> tags = new ArrayList<>();
        if (html == null) {
            return tags;
        }
        Matcher matcher = MENTION_PATTERN.matcher(html);
        while (matcher.find()) {
            tags.add(matcher.group(1));
        }
        return tags;
    }

    /**
     * Shows the HTML with tappable links: a mention (href = user id) opens that profile, a web
     * address opens the browser. Taps outside links still reach the list row.
     */
    public static void setTextViewHTML(final Context context, TextView textView, String html) {
        CharSequence text = trimTrailingWhitespace(
                HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (final URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            int flags = builder.getSpanFlags(span);
            builder.removeSpan(span);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    openLink(context != null ? context : widget.getContext(), span.getURL());
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, start, end, flags);
        }
        textView.setText(builder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The movement method makes the view clickable; undo that so row clicks and long clicks
        // still work. Links keep working through the movement method.
        textView.setClickable(false);
        textView.setLongClickable(false);
        textView.setFocusable(false);
    }

    /**
     * A mention's href is the user id (PostActivity writes <a href='user.id'>).
     */
    private static void openLink(Context context, String url) {
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        String link = url.trim();
        if (link.startsWith("http://") || link.startsWith("https://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
                // No browser installed.
            }
        } else {
            Profile.startById(context, link);
        }
    }

    /**
     * Shows the HTML as plain styled text; mention spans are kept (so Html.toHtml of an edited
     * EditText writes them back) but are not tappable. An EditText gets its cursor at the end.
     */
    public static void setTextViewHTMLNonClickable(Context context, TextView textView, String html) {
        CharSequence text = trimTrailingWhitespace(
                HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        textView.setText(text);
        if (textView instanceof EditText) {
            ((EditText) textView).setSelection(textView.getText().length());
        }
    }

    /**
     * Reports one full view of a video post (POST post/{id}/view); the reply is not needed.
     */
    public static void markVideoAsViewed(Context context, String postId) {
        new NetworkManager(context).post(
                "https://api.example/socialapp/api/v2/main.php/post/" + postId + "/view",
                null, new SessionManager(context).getAuthorization(true), Priority.LOW, "video_viewed");
    }

    /**
     * A duration in milliseconds (as ExoPlayer gives it) as "m:ss", or "h:mm:ss" from an hour
     * up. Negative values (unknown duration) give "0:00".
     */
    public static String convertMillisToFormat(long millis) {
        long totalSeconds = Math.max(0, millis) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * A message time as a clock time ("3:05 PM"); earlier days add the date ("12 Mar, 3:05 PM",
     * with the year when it is not this year). Takes seconds or milliseconds (values from 1e11 up
     * are milliseconds, since messages store both); 0 or less gives "".
     */
    public static String convertTimestampToTime(long timestamp) {
        if (timestamp <= 0) {
            return "";
        }
        long millis = timestamp >= 100000000000L ? timestamp : timestamp * 1000L;
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        String pattern;
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            pattern = "d MMM yyyy, h:mm a";
        } else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "d MMM, h:mm a";
        } else {
            pattern = "h:mm a";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * How many items of the given width in pixels fit across the screen (at least 1).
     */
    public static int calculateNoOfColumns(Context context, int itemWidthPx) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        if (itemWidthPx <= 0) {
            return 1;
        }
        return Math.max(1, screenWidth / itemWidthPx);
    }

    /**
     * Renders a view that is not on screen (e.g. an inflated map marker layout) into a bitmap of
     * its wrapped size.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
