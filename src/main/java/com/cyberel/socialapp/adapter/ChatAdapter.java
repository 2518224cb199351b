/*
 * Turns a list of Message objects into chat rows. Each row's layout and holder depend on the
 * message kind and on whether the message is the user's own. getItemViewType maps each entry to an
 * int code, onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the
 * Message to the holder. Null entries become loading rows. Voice rows share one static
 * MediaPlayer. currentPlayingPosition and playingHolder record which row owns playback, and
 * SeekBarUpdater moves that row's seek bar every 100 ms. Location rows host MapViews, which are
 * collected in a set exposed by getMapViews.
 */
package com.cyberel.socialapp.adapter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyberel.socialapp.adapter.viewholder.ImageMessageViewHolder;
import com.cyberel.socialapp.adapter.viewholder.MessageViewHolder;
import com.cyberel.socialapp.adapter.viewholder.StickerMessageViewHolder;
import com.cyberel.socialapp.adapter.viewholder.TextMessageViewHolder;
import com.cyberel.socialapp.adapter.viewholder.VideoMessageViewHolder;
import com.cyberel.socialapp.dataset.MapLocation;
import com.cyberel.socialapp.dataset.Message;
import com.cyberel.socialapp.services.MessagingService;
import com.cyberel.socialapp.utils.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

import store.innovativedeveloper.socialapp.R;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each MapView created by onCreateViewHolder is added here, and none is removed in this class.
     * getMapViews returns this live set itself.
     */
    protected HashSet<MapView> mMapViews = new HashSet<MapView>();
    Context context;
    ArrayList<Message> messageSetArrayList;
    OnMessageClickListener onMessageClickListener;
    public boolean isFinal;
    public boolean isLoading;
    /**
     * This is the holder whose views currently show playback. It is cleared when that row is
     * recycled, and it is reattached when the playing position is bound again.
     */
    private VoiceMessageViewHolder playingHolder;
    /**
     * Because the field is static, one player is shared by every ChatAdapter instance, not just
     * this one.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * A value of -1 means no row is playing. A play tap sets it to the row's adapter position, and
     * releaseMediaPlayer resets it.
     */
    private int currentPlayingPosition = -1;
    /**
     * A single Runnable instance lets removeCallbacks cancel exactly the updates that were posted
     * with it.
     */
    private SeekBarUpdater seekBarUpdater;
    /**
     * This flag is only read in onCreateViewHolder, so changing it affects only holders built
     * after the change.
     */
    public boolean isNamesVisible = false;

    public ChatAdapter(Context context, ArrayList<Message> messageSetArrayList, OnMessageClickListener onMessageClickListener) {
        this.context = context;
        this.messageSetArrayList = messageSetArrayList;
        this.onMessageClickListener = onMessageClickListener;
        this.seekBarUpdater = new SeekBarUpdater();

    }

    public HashSet<MapView> getMapViews() {
        return mMapViews;
    }

    public ArrayList<Message> getMessageSetArrayList() {
        return messageSetArrayList;
    }

    public void setNamesVisible(boolean namesVisible) {
        isNamesVisible = namesVisible;
    }

    @Override
    public long getItemId(int position) {
        // The Message id serves as the row's stable id. RecyclerView consults it only when stable
        // ids are enabled.
        return messageSetArrayList.get(position).id;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The codes come in pairs from getItemViewType, one for own messages and one for received
        // ones. For example, an own text message gives 769, which inflates item_text_outgoing with
        // isReceiving false, and a received one gives 578. Any code not listed falls through to
        // return null.
        if (viewType == 769) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_outgoing, parent, false);
            return new TextMessageViewHolder(view, false, isNamesVisible, onMessageClickListener);
        } else if (viewType == 578) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_receiving, parent, false);
            return new TextMessageViewHolder(view, true, isNamesVisible, onMessageClickListener);
        } else if (viewType == 710) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_image_outgoing, parent, false);
            return new ImageMessageViewHolder(view, false, isNamesVisible, onMessageClickListener);
        } else if (viewType == 407) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_image_receiving, parent, false);
            return new ImageMessageViewHolder(view, true, isNamesVisible, onMessageClickListener);
        } else if (viewType == 678) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voice_outgoing, parent, false);
            return new VoiceMessageViewHolder(view, false, isNamesVisible, onMessageClickListener);
        } else if (viewType == 973) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voice_receiving, parent, false);
            return new VoiceMessageViewHolder(view, true, isNamesVisible, onMessageClickListener);
        } else if (viewType == 59) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_broadcast, parent, false);
            return new TextBroadcastViewHolder(context, view, onMessageClickListener);
        } else if (viewType == 175) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location_outgoing, parent, false);
            LocationViewHolder holder = new LocationViewHolder(view, false, isNamesVisible, onMessageClickListener);
            // The new MapView is recorded so that the set covers every location row created.
            mMapViews.add(holder.mapView);
            return holder;
        } else if (viewType == 94) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location_receiving, parent, false);
            LocationViewHolder holder = new LocationViewHolder(view, true, isNamesVisible, onMessageClickListener);
            mMapViews.add(holder.mapView);
            return holder;
        } else if (viewType == -1) {
            // getItemViewType returns -1 for a null list entry, so that entry gets a spinner row.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);

        } else if (viewType == 471) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_sticker_outgoing, parent, false);
            return new StickerMessageViewHolder(view, false, isNamesVisible, onMessageClickListener);
        } else if (viewType == 489) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_text_sticker_receiving, parent, false);
            return new StickerMessageViewHolder(view, true, isNamesVisible, onMessageClickListener);
        } else if (viewType == 302) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_outgoing, parent, false);
            return new VideoMessageViewHolder(view, false, isNamesVisible, onMessageClickListener);
        } else if (viewType == 320) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_receiving, parent, false);
            return new VideoMessageViewHolder(view, true, isNamesVisible, onMessageClickListener);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Voice and location holders extend MessageViewHolder, so their setMessageSet overrides
        // run through the first branch. Loading holders match neither branch and receive no data.
        if (holder instanceof MessageViewHolder) {

            ((MessageViewHolder) holder).setMessageSet(messageSetArrayList.get(position));
        } else if (holder instanceof TextBroadcastViewHolder) {
            ((TextBroadcastViewHolder) holder).setMessageSet(messageSetArrayList.get(position));
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder instanceof VoiceMessageViewHolder) {
            // When the playing voice row is recycled, its views are reset and playingHolder is
            // dropped, but the player keeps running. SeekBarUpdater stops reposting because
            // playingHolder is null.
            if (currentPlayingPosition == holder.getAdapterPosition()) {
                updateNonPlayingView(playingHolder);
                playingHolder = null;
            }
        } else if (holder instanceof VideoMessageViewHolder) {

        } else if (holder instanceof LocationViewHolder) {
            LocationViewHolder locationHolder = (LocationViewHolder) holder;

            // mGoogleMap stays null until onMapReady. Clearing it and switching to MAP_TYPE_NONE
            // blanks the recycled row, and updateMapContents restores MAP_TYPE_NORMAL on the next
            // bind.
            if (locationHolder.mGoogleMap != null) {
                locationHolder.mGoogleMap.clear();
                locationHolder.mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            }

        }
    }


    /**
     * Puts a voice row back in its idle state. It cancels pending seek bar updates, then disables
     * and zeroes the bar. It then shows a spinner for a pending message, a download icon for a
     * failed one, and a play icon otherwise. Any exception is printed and swallowed, so a failed
     * reset can leave the row partly updated.
     */
    private void updateNonPlayingView(VoiceMessageViewHolder holder) {
        try {

            holder.seekBar.removeCallbacks(seekBarUpdater);
            holder.seekBar.setEnabled(false);
            holder.seekBar.setProgress(0);
            if (holder.messageSet.isPending) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.btnPlay.setVisibility(View.GONE);
            } else if (holder.messageSet.isError) {
                holder.btnPlay.setVisibility(View.VISIBLE);
                holder.btnPlay.setImageResource(R.drawable.download_72);
                holder.progressBar.setVisibility(View.GONE);
            } else {
                holder.btnPlay.setVisibility(View.VISIBLE);
                holder.btnPlay.setImageResource(R.drawable.play_72);
                holder.progressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the player state onto playingHolder. The bar's maximum is the duration in
     * milliseconds and its progress is the current position. For example, a 30 s clip at 12 s
     * gives max 30000 and progress 12000. While playing, it schedules SeekBarUpdater after 100 ms
     * and shows the pause icon. Otherwise it cancels updates and shows the play icon.
     */
    private void updatePlayingView() {
        try {

            playingHolder.seekBar.setMax(mediaPlayer.getDuration());
            playingHolder.seekBar.setProgress(mediaPlayer.getCurrentPosition());
            playingHolder.seekBar.setEnabled(true);

            if (mediaPlayer.isPlaying()) {
                playingHolder.seekBar.postDelayed(seekBarUpdater, 100);
                playingHolder.btnPlay.setImageResource(R.drawable.pause_72);
            } else {
                playingHolder.seekBar.removeCallbacks(seekBarUpdater);
                playingHolder.btnPlay.setImageResource(R.drawable.play_72);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no player exists.
     */
    public void stopPlayer() {
        if (mediaPlayer != null) {
            releaseMediaPlayer();
        }
    }

    private void startMediaPlayer(Uri uri) {
        // A remote (http) address is streamed; any other Uri's string form is checked as a file
        // path. If no such file exists, a toast is shown and mediaPlayer is left as it was.
        if (String.valueOf(uri).startsWith("http") || new File(String.valueOf(uri)).exists()) {
            mediaPlayer = MediaPlayer.create(context, uri);
            // create() returns null when the file cannot be decoded
            if (mediaPlayer != null) {
                // On completion the player is released. That resets the row and clears
                // currentPlayingPosition, so the next tap starts playback from scratch.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        releaseMediaPlayer();
                    }
                });
                mediaPlayer.start();
            }
        } else {
            Toast.makeText(context, "Unable to play this audio message", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * The row is reset before the player is released and nulled. Setting the position to -1
     * ensures no rebound row is treated as playing. Callers must ensure mediaPlayer is non-null,
     * which stopPlayer checks and which the completion listener has by construction.
     */
    private void releaseMediaPlayer() {
        if (playingHolder != null)
            updateNonPlayingView(playingHolder);
        mediaPlayer.release();
        mediaPlayer = null;
        currentPlayingPosition = -1;

    }


    @Override
    public int getItemCount() {
        return messageSetArrayList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry becomes a -1 loading row. Each message kind returns one code for own
        // messages and another for received ones. Broadcasts ignore ownership, and unlisted types
        // fall back to the text codes. For example, a received voice message gives 973, which
        // inflates item_voice_receiving.
        if (messageSetArrayList.get(position) == null)
            return -1;

        Message message = messageSetArrayList.get(position);
        switch (message.type) {
            case TEXT_MESSAGE:
                return message.isOwn ? 769 : 578;

            case IMAGE_MESSAGE:
                return message.isOwn ? 710 : 407;

            case VOICE_MESSAGE:
                return message.isOwn ? 678 : 973;

            case VIDEO_MESSAGE:
                return message.isOwn ? 302 : 320;

            case LOCATION:
                return message.isOwn ? 175 : 94;

            case STICKER:
                return message.isOwn ? 471 : 489;

            case BROADCAST:
                return 59;
            default:
                return message.isOwn ? 769 : 578;

        }
    }

    /**
     * A row for broadcast messages, whose layout does not depend on who sent the message.
     */
    public class TextBroadcastViewHolder extends RecyclerView.ViewHolder {
        Context context;
        Message messageSet;
        TextView txtMessage;

        public TextBroadcastViewHolder(Context context, View itemView, OnMessageClickListener onMessageClickListener) {

            super(itemView);
            this.context = context;
            txtMessage = itemView.findViewById(R.id.txtMessage);
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // messageSet is read when the event fires, so it is the message bound most
                    // recently. Returning false reports the long press as not consumed.
                    onMessageClickListener.onLongClick(view, getAdapterPosition(), messageSet);
                    return false;
                }
            });

            itemView.findViewById(R.id.parentView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMessageClickListener.onItemClick(view, getAdapterPosition(), messageSet);
                }
            });
        }

        public void setMessageSet(Message messageSet) {
            this.messageSet = messageSet;
            txtMessage.setText(
                    Html.fromHtml(StringEscapeUtils.unescapeJava(messageSet.message))
            );
        }

    }

    public class VoiceMessageViewHolder extends MessageViewHolder {

        AppCompatSeekBar seekBar;
        ImageView btnPlay;
        TextView txtDuration;
        ProgressBar progressBar;
        FloatingActionButton btnForward;

        public VoiceMessageViewHolder(@NonNull View itemView, boolean isReceiving, boolean isNamesVisible, OnMessageClickListener listener) {
            super(itemView, isReceiving, isNamesVisible, listener);
            seekBar = itemView.findViewById(R.id.seekBar);
            btnPlay = itemView.findViewById(R.id.btnPlay);
            txtDuration = itemView.findViewById(R.id.txtDuration);
            progressBar = itemView.findViewById(R.id.progressBar);
            btnForward = itemView.findViewById(R.id.btnForward);
            btnForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onForwardClick(v, VoiceMessageViewHolder.this.getAdapterPosition(), messageSet);
                }
            });
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user move the player. Progress set by SeekBarUpdater
                    // arrives with fromUser false, so it causes no seek loop.
                    if (fromUser) {
                        mediaPlayer.seekTo(progress);
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A failed message sends the tap to the download branch. A tap on the row that
                    // already owns playback toggles pause and resume. A tap on any other row
                    // starts new playback.
                    if (!VoiceMessageViewHolder.this.messageSet.isError) {
                        if (getAdapterPosition() == currentPlayingPosition) {
                            if (mediaPlayer != null) {
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.pause();
                                } else {
                                    mediaPlayer.start();
                                }

                            } else {
                                Toast.makeText(ChatAdapter.this.context, "Unable to play this audio message", Toast.LENGTH_SHORT).show();

                            }


                        } else {


                            // The old player is released and its row reset before playingHolder is
                            // reassigned. Otherwise updateNonPlayingView would reset the new row
                            // instead of the old one.
                            currentPlayingPosition = getAdapterPosition();
                            if (mediaPlayer != null) {
                                if (playingHolder != null)
                                    updateNonPlayingView(playingHolder);
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }

                            playingHolder = VoiceMessageViewHolder.this;
                            // The local copy is used when local_content is non-empty. Otherwise
                            // content is used, and an http address there is streamed.
                            startMediaPlayer(Uri.parse(Tools.isStringEmpty(messageSet.local_content) ? messageSet.content : messageSet.local_content));


                        }
                        // After either branch, the row is synced if a player exists, for example
                        // showing the pause icon while playing.
                        if (mediaPlayer != null)
                            updatePlayingView();
                        else {
                            Toast.makeText(ChatAdapter.this.context, "Unable to play this audio message", Toast.LENGTH_SHORT).show();

                        }
                    } else {
                        // With storage write permission, the row shows a spinner and
                        // MessagingService is asked to fetch the content. Without it, the listener
                        // is asked to obtain the permission for this position.
                        if (ContextCompat.checkSelfPermission(ChatAdapter.this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            progressBar.setVisibility(View.VISIBLE);
                            btnPlay.setVisibility(View.GONE);
                            MessagingService.downloadContent(ChatAdapter.this.context, messageSet);
                        } else {

                            ChatAdapter.this.onMessageClickListener.onPermissionNeeded(
                                    view, getAdapterPosition()
                            );
                        }
                    }

                }
            });
        }

        @Override
        public void setMessageSet(Message messageSet) {
            super.setMessageSet(messageSet);
            // Rebinding the playing position reattaches playingHolder, so seek bar updates resume
            // on whichever holder now shows that row.
            if (getAdapterPosition() == currentPlayingPosition) {
                playingHolder = this;
                updatePlayingView();
            } else {
                updateNonPlayingView(this);
            }
            // These lines run after the reset or sync above, so they decide the final icon and
            // spinner state. For failed messages they use download_128.
            if (messageSet.isPending) {
                btnPlay.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

            } else if (messageSet.isError) {
                btnPlay.setImageResource(R.drawable.download_128);
                btnPlay.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

            } else {
                btnPlay.setImageResource(R.drawable.play_72);
                btnPlay.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

            }

            // Forwarding is offered only for messages that are neither pending nor failed.
            if (messageSet.isPending || messageSet.isError) {
                btnForward.setVisibility(View.GONE);
            } else {
                btnForward.setVisibility(View.VISIBLE);
            }
            // duration is in seconds. For example, 75 is shown as "01:15".
            txtDuration.setText(DateUtils.formatElapsedTime(messageSet.duration));
        }
    }

    /**
     * The row shown for null entries in the list.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);

        }
    }

    /**
     * A row that shows a shared location on a map.
     */
    public class LocationViewHolder extends MessageViewHolder implements OnMapReadyCallback {
        public MapView mapView;
        protected GoogleMap mGoogleMap;
        protected MapLocation mMapLocation;

        public LocationViewHolder(@NonNull View itemView, boolean isReceiving, boolean isNamesVisible, OnMessageClickListener onMessageClickListener) {
            super(itemView, isReceiving, isNamesVisible, onMessageClickListener);
            // Replaces the adapter's context with this item's context. MapsInitializer, the toasts
            // and MediaPlayer.create then use it.
            ChatAdapter.this.context = itemView.getContext();
            mapView = itemView.findViewById(R.id.mapView);
            // The MapView needs onCreate before getMapAsync, and a null bundle means there is no
            // saved state. onMapReady arrives asynchronously, so binding and map readiness can
            // happen in either order. Each path draws only once both the map and the location
            // exist.
            mapView.onCreate(null);
            mapView.getMapAsync(this);
        }


        @Override
        public void setMessageSet(Message messageSet) {
            super.setMessageSet(messageSet);
            try {
                // content is expected to be JSON with numeric lat and long fields, for example
                // {"lat":10.5,"long":20.25}. If parsing fails, the location falls back to 0,0 with
                // the label "Unknown".
                JSONObject object = new JSONObject(messageSet.content);
                Log.e("ChatAdapter", object.toString());
                mMapLocation = new MapLocation("Karachi", object.getDouble("lat"), object.getDouble("long"));
            } catch (JSONException e) {
                Log.e("ChatAdapter", e.getMessage());

                mMapLocation = new MapLocation("Unknown", 0, 0);
            }
            if (mGoogleMap != null) {
                updateMapContents();
            }
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Stores the map for later binds and disables the toolbar. It draws immediately if
            // setMessageSet already ran.
            mGoogleMap = googleMap;
            MapsInitializer.initialize(ChatAdapter.this.context);
            mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
            if (mMapLocation != null)
                updateMapContents();
        }

        /**
         * Requires both mGoogleMap and mMapLocation to be set. clear removes any marker left from
         * the row's previous message. Zoom 15 centers the camera closely on the marker.
         */
        protected void updateMapContents() {
            mGoogleMap.clear();
            mGoogleMap.addMarker(new MarkerOptions().position(mMapLocation.center));
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mMapLocation.center, 15);
            mGoogleMap.moveCamera(update);
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);


        }
    }

    /**
     * Moves the playing row's seek bar and reposts itself every 100 ms. It stops when
     * playingHolder is null or when removeCallbacks cancels it.
     */
    private class SeekBarUpdater implements Runnable {
        @Override
        public void run() {

            if (playingHolder != null) {
                playingHolder.seekBar.setProgress(mediaPlayer.getCurrentPosition());
                playingHolder.seekBar.postDelayed(this, 100);
            }
        }
    }

    /**
     * Callbacks from the rows. Each receives the row's adapter position, and most also receive the
     * bound Message.
     */
    public interface OnMessageClickListener {
        void onContentClick(View v, int adapterPosition, Message messageSet);

        void onItemClick(View view, int adapterPosition, Message messageSet);

        void onLongClick(View view, int adapterPosition, Message messageSet);

        void onForwardClick(View v, int adapterPosition, Message messageSet);

        void onPermissionNeeded(View view, int adapterPosition);
    }

}
