/*
 * Shows a list of comments or replies in a RecyclerView, plus an optional loading row. Each list
 * entry picks a row layout and holder: a null entry becomes the load-more row, a top-level comment
 * uses its own type, and any comment with a parent id becomes a reply row. Holders bind a
 * Comment's author, text, time, avatar and like state, and pass every tap back to the single
 * ItemOnClickListener given to the adapter. The adapter and its holders share the comment list,
 * the isReplies flag and the public isLoading flag, which the loading row reads each time it is
 * bound.
 */
package com.cyberel.socialapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sackcentury.shinebuttonlib.ShineButton;
import com.cyberel.socialapp.GlideApp;
import com.cyberel.socialapp.dataset.Comment;
import com.cyberel.socialapp.utils.TimeAgo;
import com.cyberel.socialapp.utils.Tools;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import store.innovativedeveloper.socialapp.R;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with the caller by reference: get and set hand over the same list, so changes made
     * outside show up on the next bind.
     */
    private ArrayList<Comment> commentArrayList;
    private Context context;
    /**
     * When true, every row hides its like, reply and view-replies controls, whatever the comment's
     * own state.
     */
    private boolean isReplies;
    private ItemOnClickListener itemOnClickListener;
    /**
     * Read only when the loading row is bound, so after changing it the caller must rebind that
     * row to switch between the button and the spinner.
     */
    public boolean isLoading;
    /**
     * Row view types; -1, returned for null entries, is the loading row. TYPE_GIF_COMMENT has no
     * branch of its own in onCreateViewHolder and gets the plain text layout.
     */
    static int
            TYPE_COMMENT = 1,
            TYPE_IMAGE_COMMENT = 2,
            TYPE_GIF_COMMENT = 3,
            TYPE_REPLY = 4
            ;

    @Override
    public int getItemViewType(int position) {
        // A null placeholder in the list marks the load-more row, so callers add null to show it
        // and remove it to hide it.
        if(commentArrayList.get(position) == null) return -1;
        // Replies ignore their own type. For example, parentCommentId 12 with type 2 gives
        // TYPE_REPLY, while parentCommentId 0 with type 2 gives TYPE_IMAGE_COMMENT.
        return commentArrayList.get(position).parentCommentId == 0 ? commentArrayList.get(position).type : TYPE_REPLY;
    }

    public CommentsAdapter(ArrayList<Comment> commentArrayList, Context context,ItemOnClickListener itemOnClickListener, boolean isReplies) {
        this.commentArrayList = commentArrayList;
        this.context = context;
        this.itemOnClickListener = itemOnClickListener;
        this.isReplies = isReplies;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Text comments and replies both use CommentViewHolder on different layouts, so both
        // layouts need the same view ids. Any unknown type, including TYPE_GIF_COMMENT, falls
        // through to the text layout.
        if(viewType == TYPE_IMAGE_COMMENT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_image, parent, false);
            return new CommentImageViewHolder(view, itemOnClickListener, context, isReplies);
        }else if(viewType == TYPE_COMMENT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_text, parent, false);
            return new CommentViewHolder(view, itemOnClickListener, context, isReplies);
        }else if(viewType == TYPE_REPLY){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reply_text, parent, false);
            return new CommentViewHolder(view, itemOnClickListener, context, isReplies);
        }else if(viewType == -1){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_text, parent, false);
            return new CommentViewHolder(view, itemOnClickListener, context, isReplies);
        }
    }

    /**
     * A LoadingViewHolder ignores the list entry, which is null, and reads only the adapter's
     * isLoading flag.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

        // The holder class, not the view type, decides how a row is filled.
        if(holder instanceof CommentViewHolder)
            ((CommentViewHolder) holder).setCommentObj(commentArrayList.get(position));
        else if(holder instanceof CommentImageViewHolder)
            ((CommentImageViewHolder) holder).setCommentObj(commentArrayList.get(position));
        else if(holder instanceof LoadingViewHolder)
            ((LoadingViewHolder) holder).updateLoading();
    }

    @Override
    public int getItemCount() {
        return commentArrayList.size();
    }

    /**
     * The loading row always reports id -1, and comments report their unique_id, so two comments
     * with the same unique_id report the same id.
     */
    @Override
    public long getItemId(int position) {
        return commentArrayList.get(position) == null ? -1 : commentArrayList.get(position).unique_id;
    }

    /**
     * Callbacks get the tapped view, the holder's adapter position at tap time, and the bound
     * Comment. onLoadMore returns whether loading has started.
     */
    public interface ItemOnClickListener{
        void onProfileClick(View view, int pos, Comment commentObj);
        void onContentClick(View view, int pos, Comment commentObj);
        void onReactClick(View view, int pos, Comment commentObj);
        void onViewReacts(View view, int pos, Comment commentObj);
        void onReplyClick(View view, int pos, Comment commentObj);
        void onViewRepliesClick(View view, int pos, Comment commentObj);
        void onMenuClick(View view, int pos, Comment commentObj);
        boolean onLoadMore(View view, int pos);
    }

    /**
     * Inner and non-static, so it reads the adapter's listener and isLoading flag directly rather
     * than taking them as arguments.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder{

        ProgressBar progressBar;
        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
            // loadMore is declared below the constructor but is a normal instance field, so the
            // assignment here is fine.
            loadMore = itemView.findViewById(R.id.loadMore);
            loadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(itemOnClickListener != null){
                        // The button changes to the spinner only when the listener returns true.
                        // If it returns false the button stays so the user can tap again.
                        if(itemOnClickListener.onLoadMore(view, getAdapterPosition())) {
                            progressBar.setVisibility(View.VISIBLE);
                            loadMore.setVisibility(View.GONE);
                        }
                    }
                }
            });


        }

        TextView loadMore;

        /**
         * Brings the row in line with isLoading, so a recycled loading row does not keep the state
         * from its last tap.
         */
        public void updateLoading() {
            if (!isLoading) {
                loadMore.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                loadMore.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Binds text comments and replies. Click handlers are attached once in the constructor and
     * read whichever Comment was last bound through setCommentObj.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {

        CircleImageView profileIcon;
        TextView txtName, txtComment, btnReply, txtReacts, txtStamp, txtReacted;
        ShineButton btnReact;
        View reactView;
        View repliesView;
        /**
         * Holds its own copies of the listener, context and isReplies, which shadow the adapter
         * fields of the same names.
         */
        ItemOnClickListener itemOnClickListener;
        Comment commentObj;
        Context context;
        boolean isReplies;
        ProgressBar progressBar;
        ImageView imgVerified;
        public CommentViewHolder(@NonNull View itemView, final ItemOnClickListener itemOnClickListener, Context context, boolean isReplies) {
            super(itemView);
            this.itemOnClickListener = itemOnClickListener;
            this.context = context;
            this.isReplies = isReplies;

            profileIcon = itemView.findViewById(R.id.profileIcon);
            txtName = itemView.findViewById(R.id.txtName);
            txtComment = itemView.findViewById(R.id.txtComment);
            btnReply = itemView.findViewById(R.id.btnReply);
            txtStamp = itemView.findViewById(R.id.txtStamp);
            repliesView = itemView.findViewById(R.id.viewReplies);
            btnReact = itemView.findViewById(R.id.btnReact);
            txtReacts = itemView.findViewById(R.id.txtReacts);
            txtReacted = itemView.findViewById(R.id.txtReacted);
            reactView = itemView.findViewById(R.id.reactView);
            progressBar = itemView.findViewById(R.id.progressBar);
            imgVerified = itemView.findViewById(R.id.imgVerified);

            profileIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemOnClickListener.onProfileClick(view, getAdapterPosition(), commentObj);
                }
            });
            txtName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemOnClickListener.onProfileClick(view, getAdapterPosition(), commentObj);
                }
            });

            txtReacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemOnClickListener.onViewReacts(view, getAdapterPosition(), commentObj);
                }
            });

            btnReact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the like on the shared Comment before telling the listener, so the
                    // count on screen changes at once. For example, react_count 5 with
                    // viewer_react 0 becomes 6 and "Liked", and a second tap gives 5 and "Like".
                    if(commentObj.viewer_react == 1){
                        commentObj.react_count--;
                        commentObj.viewer_react = 0;
                    }else{
                        commentObj.react_count++;
                        commentObj.viewer_react = 1;
                    }
                    // The likes_count string resource is a format pattern that takes the count as
                    // its single argument.
                    txtReacts.setText(String.format(context.getString(R.string.likes_count), commentObj.react_count));
                    txtReacted.setText(commentObj.viewer_react == 1 ?"Liked":"Like");
                    itemOnClickListener.onReactClick(view, getAdapterPosition(), commentObj);
                }
            });
            reactView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // callOnClick runs btnReact's listener, so tapping the wider area does the
                    // same toggle and callback.
                    btnReact.callOnClick();
                }
            });
            btnReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemOnClickListener.onReplyClick(view, getAdapterPosition(), commentObj);
                }
            });
            repliesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemOnClickListener.onViewRepliesClick(view, getAdapterPosition(), commentObj);
                }
            });
            // Returning true consumes the long press, so no other long-click handling on the row
            // runs after the menu callback.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    itemOnClickListener.onMenuClick(view, getAdapterPosition(), commentObj);
                    return true;
                }
            });
        }

        /**
         * Must run before any tap is handled, because every handler reads commentObj. Every
         * visibility is set in both directions because holders are recycled across comments in
         * different states.
         */
        public void setCommentObj(Comment commentObj){
            this.commentObj = commentObj;

            txtName.setText(commentObj.user.name);
            // The comment text goes through Tools.setTextViewHTML rather than setText.
            Tools.setTextViewHTML(context, txtComment, commentObj.comment);
            txtStamp.setText(TimeAgo.getShortTimeAgo(commentObj.time));
            if(commentObj.user.isVerified == 1) {
                imgVerified.setVisibility(View.VISIBLE);
            }else{
                imgVerified.setVisibility(View.GONE);
            }


            // Gender 2 picks the girl drawable and any other value the boy drawable. The same
            // image is used while loading, when the URL is null, and when loading fails.
            GlideApp.with(context).load(commentObj.user.profilePicture).fitCenter().fallback(commentObj.user.gender == 2?R.drawable.girl:R.drawable.boy).placeholder(commentObj.user.gender == 2?R.drawable.girl:R.drawable.boy).error(commentObj.user.gender == 2?R.drawable.girl:R.drawable.boy).into(profileIcon);
            // inProgress marks a comment that is still pending. Its spinner shows and its action
            // controls are hidden below.
            progressBar.setVisibility(commentObj.inProgress ? View.VISIBLE : View.GONE);

            // Rows on a replies screen never show like or reply controls, even for finished
            // comments.
            if(isReplies) {
                reactView.setVisibility(View.GONE);
                repliesView.setVisibility(View.GONE);
                btnReply.setVisibility(View.GONE);
            }else{
                if(commentObj.inProgress) {
                    reactView.setVisibility(View.GONE);
                    repliesView.setVisibility(View.GONE);
                    btnReply.setVisibility(View.GONE);
                }else{
                    reactView.setVisibility(View.VISIBLE);
                    repliesView.setVisibility(View.VISIBLE);
                    btnReply.setVisibility(View.VISIBLE);

                    // The like state is refreshed only when the controls are visible. Hidden rows
                    // keep whatever the last bound comment left.
                    btnReact.setChecked(commentObj.viewer_react == 1);
                    txtReacted.setText(commentObj.viewer_react == 1 ?"Liked":"Like");
                    txtReacts.setText(String.format(context.getString(R.string.likes_count), commentObj.react_count));
                    // Replaces the VISIBLE set above. For example, comments_count 0 hides the
                    // view-replies link and 3 shows it.
                    repliesView.setVisibility(commentObj.comments_count > 0 ? View.VISIBLE : View.GONE);
                }
            }
        }



    }

    /**
     * Binds image comments. It is like the text holder, but has a tappable content image and no
     * Liked or Like label, and it hides the text block when the comment has no text.
     */
    public class CommentImageViewHolder extends RecyclerView.ViewHolder {

        CircleImageView profileIcon;
        TextView txtName, txtComment, btnReply, txtReacts, txtStamp;
        ShineButton btnReact;
        View reactView;
        View repliesView, commentView;
        ImageView content, imgVerified;
        ItemOnClickListener itemOnClickListener;
        Comment commentObj;
        Context context;
        boolean isReplies;
        ProgressBar progressBar;
        public CommentImageViewHolder(@NonNull View itemView, final ItemOnClickListener itemOnClickListener, Context context, boolean isReplies) {
            super(itemView);
            this.itemOnClickListener = itemOnClickListener;
            this.context = context;
            this.isReplies = isReplies;

            profileIcon = itemView.findViewById(R.id.profileIcon);
            txtName = itemView.findViewById(R.id.txtName);
            txtComment = itemView.findViewById(R.id.txtComment);
            btnReply = itemView.findViewById(R.id.btnReply);
            txtStamp = itemView.findViewById(R.id.txtStamp);
            repliesView = itemView.findViewById(R.id.viewReplies);
            btnReact = itemView.findViewById(R.id.btnReact);
            txtReacts = itemView.findViewById(R.id.txtReacts);
            reactView = itemView.findViewById(R.id.reactView);
            // The content view is found by an id resource from the im.ene.toro library's R class,
            // not the app's own R.
            content = itemView.findViewById(im.ene.toro.R.id.content);
            commentView = itemView.findViewById(R.id.commentView);
            progressBar = itemView.findViewById(R.id.progressBar);
            imgVerified = itemView.findViewById(R.id.imgVerified);

            // Taps on the attached image go to onContentClick, the only callback the text holder
            // never sends.
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemOnClickListener.onContentClick(view, getAdapterPosition(), commentObj);
                }
            });

            profileIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemOnClickListener.onProfileClick(view, getAdapterPosition(), commentObj);
                }
            });
            txtName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemOnClickListener.onProfileClick(view, getAdapterPosition(), commentObj);
                }
            });


            // Same toggle as in the text holder, but only the count text is updated because this
            // layout has no Liked or Like label.
            btnReact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(commentObj.viewer_react == 1){
                        commentObj.react_count--;
                        commentObj.viewer_react = 0;
                    }else {
                        commentObj.react_count++;
                        commentObj.viewer_react = 1;
                    }
                    txtReacts.setText(String.format(context.getString(R.string.likes_count), commentObj.react_count));
                    itemOnClickListener.onReactClick(view, getAdapterPosition(), commentObj);
                }
            });
            reactView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnReact.callOnClick();
                }
            });
            btnReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemOnClickListener.onReplyClick(view, getAdapterPosition(), commentObj);
                }
            });
            repliesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemOnClickListener.onViewRepliesClick(view, getAdapterPosition(), commentObj);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    itemOnClickListener.onMenuClick(view, getAdapterPosition(), commentObj);
                    return true;
                }
            });
        }

        public void setCommentObj(Comment commentObj){
            this.commentObj = commentObj;
            // Text that is empty or only whitespace, for example "   ", hides the whole text block
            // and leaves just the image.
            commentView.setVisibility(commentObj.comment.trim().equals("")?View.GONE:View.VISIBLE);
            txtName.setText(commentObj.user.name);
            Tools.setTextViewHTML(context, txtComment, commentObj.comment);
            txtStamp.setText(TimeAgo.getShortTimeAgo(commentObj.time));
            if(commentObj.user.isVerified == 1) {
                imgVerified.setVisibility(View.VISIBLE);
            }else{
                imgVerified.setVisibility(View.GONE);
            }

            GlideApp.with(context).load(commentObj.user.profilePicture).fitCenter().fallback(commentObj.user.gender == 2?R.drawable.girl:R.drawable.boy).placeholder(commentObj.user.gender == 2?R.drawable.girl:R.drawable.boy).error(commentObj.user.gender == 2?R.drawable.girl:R.drawable.boy).into(profileIcon);
            // skipMemoryCache(true) keeps these images out of Glide's memory cache, and
            // dontAnimate shows them without a fade, which avoids a flicker when rows are rebound.
            GlideApp.with(context).load(commentObj.content).centerCrop().fitCenter().dontAnimate().skipMemoryCache(true).into(content);

            if(isReplies) {
                reactView.setVisibility(View.GONE);
                repliesView.setVisibility(View.GONE);
                btnReply.setVisibility(View.GONE);
            }else{
                // Unlike text rows, an image comment that is still in progress also hides its
                // timestamp.
                if(commentObj.inProgress) {
                    txtStamp.setVisibility(View.GONE);
                    reactView.setVisibility(View.GONE);
                    repliesView.setVisibility(View.GONE);
                    btnReply.setVisibility(View.GONE);
                }else{
                    txtStamp.setVisibility(View.VISIBLE);
                    reactView.setVisibility(View.VISIBLE);
                    repliesView.setVisibility(View.VISIBLE);
                    btnReply.setVisibility(View.VISIBLE);

                    btnReact.setChecked(commentObj.viewer_react == 1);
                    txtReacts.setText(String.format(context.getString(R.string.likes_count), commentObj.react_count));
                    // The view-replies link shows only when comments_count is above zero.
                    repliesView.setVisibility(commentObj.comments_count > 0 ? View.VISIBLE : View.GONE);
                }
            }
            // Set last, after the control visibility, and by the same inProgress flag as in the
            // text holder.
            progressBar.setVisibility(commentObj.inProgress ? View.VISIBLE : View.GONE);
        }



    }

    /**
     * Returns the live backing list. Edits to it must be followed by the matching notify call on
     * this adapter.
     */
    public ArrayList<Comment> getCommentArrayList() {
        return commentArrayList;
    }

    /**
     * Swaps the list reference without notifying, so the rows on screen stay stale until the
     * caller calls a notify method.
     */
    public void setCommentArrayList(ArrayList<Comment> commentArrayList) {
        this.commentArrayList = commentArrayList;
    }
}
