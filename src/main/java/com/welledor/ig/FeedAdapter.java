/*
 * Binds a JSON array of feed posts to video rows in a RecyclerView, plus one extra trailing row
 * that shows a share prompt with tappable links. Each post row is either collapsed or filled in,
 * depending on its "type" field and the isPro flag; a filled row loads its video, images and user
 * name. Taps on a filled row go to an external link, to the purchase screen, or toggle play and
 * pause on the row's player. The muted flag is held by the adapter and shared by every row, while
 * the first post starts playing by itself once, one second after it is bound.
 */
package com.welledor.ig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.welledor.ig.activities.BuyProActivity;
import com.squareup.picasso.Picasso;

import im.ene.toro.widget.PressablePlayerSelector;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedAdapter extends RecyclerView.Adapter<ToroViewHolder> {

    /**
     * Long-press handler handed to every view holder; it may be null, and then no long-click
     * listener is set.
     */
    private final PressablePlayerSelector selector;
    Context context;
    JSONArray items;
    /**
     * Decides which posts are collapsed: type 2 posts when this is false, type 1 posts when it is
     * true.
     */
    boolean isPro;
    /**
     * One mute state for the whole feed; any row's audio icon flips it, but other rows only redraw
     * their icon when they are bound again.
     */
    boolean muted = true;
    /**
     * Cleared by autoPlay, so once the first post has auto-played, later binds of row 0 schedule
     * no further auto-play.
     */
    boolean autoPlayPending = true;
    /**
     * Rough number of 200dp rows that fit on the screen, used as the cut-off for the enter
     * animation.
     */
    int visibleItemCount;
    /**
     * Highest position animated so far, so rows scrolled back into view do not replay the
     * animation.
     */
    private int lastAnimatedPosition = -1;

    public FeedAdapter(Context context, JSONArray items, @Nullable PressablePlayerSelector selector, boolean isPro) {
        this.selector = selector;
        this.items = items;
        this.context = context;
        this.isPro = isPro;

        int screenHeight = Utils.getScreenHeight(context);
        // Subtracts 60 raw pixels, not dp, before an integer division; e.g. a 1920px screen at 3x
        // density gives 1860 / 600 = 3 animated rows.
        screenHeight = screenHeight - 60;
        this.visibleItemCount = screenHeight / Utils.dpToPx(200);
    }

    private void openLink(int pos, View v) {
        try {
            String url = items.getJSONObject(pos).getString("link");
            if (url.equalsIgnoreCase("offer")) {
                openBuyProActivity();
            } else if (url.startsWith("openurl://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(10)));
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same link rules as openLink, except that a plain link opens nothing and toggles the
     * row's playback instead. If "link" is missing, the catch block still toggles playback, so the
     * row body always stays tappable.
     */
    private void handleItemClick(int pos, ToroViewHolder holder, View v) {
        try {
            String url = items.getJSONObject(pos).getString("link");
            if (url.equalsIgnoreCase("offer")) {
                openBuyProActivity();
            } else if (url.startsWith("openurl://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(10)));
                context.startActivity(intent);
            } else {
                if (holder.isPlaying()) {
                    holder.pause();
                } else {
                    holder.play();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (holder.isPlaying()) {
                holder.pause();
            } else {
                holder.play();
            }
        }
    }

    private void autoPlay(ToroViewHolder holder) {
        autoPlayPending = false;
        if (!holder.isPlaying()) {
            holder.play();
        }
    }

    /**
     * The context must be an Activity, because of the cast used to set the slide-up transition.
     */
    private void openBuyProActivity() {
        Intent intent = new Intent(context, BuyProActivity.class);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.bottom_up, R.anim.no_anim);
    }

    /**
     * Animates a row only on its first bind and only within the first visibleItemCount positions.
     * The delay grows by 70 ms per position; e.g. position 2 waits 140 ms and then scales from 0
     * to 1 over 500 ms.
     */
    private void runEnterAnimation(View view, int position) {
        if (position > lastAnimatedPosition && position < visibleItemCount) {
            lastAnimatedPosition = position;
            view.setScaleX(0);
            view.setScaleY(0);
            view.animate()
                    .scaleX(1)
                    .scaleY(1)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(500)
                    .setStartDelay(position * 70)
                    .start();
        }
    }

    @Override
    public int getItemCount() {
        // One more than the number of posts, for the share-prompt row at index items.length().
        return items.length() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Gives every position its own view type, and RecyclerView pools holders by type, so a
        // holder is only rebound to the position it was created for; the listeners that capture
        // position rely on this.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull ToroViewHolder holder, int position) {
        try {
            // Runs before the branch, so the trailing row and collapsed rows are counted by
            // lastAnimatedPosition as well.
            runEnterAnimation(holder.itemView, position);

            if (position == items.length()) {
                holder.itemView.setVisibility(View.VISIBLE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder.mainContainer.setVisibility(View.GONE);
                holder.lastContainer.setVisibility(View.VISIBLE);
                // Html.fromHtml with a flags argument exists only from API 24; older devices use
                // the one-argument form on the same text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String text = "Share your creation on Instagram with <a href='https://www.instagram.com/explore/tags/MadeWithScribbl/'><b><font color=\"#99348d\">#MadeWithScribbl</font></b></a> and <a href='https://www.instagram.com/exampleofficial/'><b><font color=\"#99348d\">@exampleofficial</font></b></a>";
                    holder.linkText.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    String text = "Share your creation on Instagram with <a href='https://www.instagram.com/explore/tags/MadeWithScribbl/'><b><font color=\"#99348d\">#MadeWithScribbl</font></b></a> and <a href='https://www.instagram.com/exampleofficial/'><b><font color=\"#99348d\">@exampleofficial</font></b></a>";
                    holder.linkText.setText(Html.fromHtml(text));
                }
                // Without a movement method the anchors in the text would not respond to taps.
                holder.linkText.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                int type = items.getJSONObject(position).getInt("type");
                boolean show = true;
                // Type 2 is shown only to pro users and type 1 only to the rest; any other type is
                // shown to everyone.
                if (type == 2 && !isPro) { //Pro user posts
                    show = false;
                } else if (type == 1 && isPro) {
                    show = false;
                }

                if (!show) {
                    holder.itemView.setVisibility(View.GONE);
                    // The row is collapsed to a 0 by 1 layout instead of being removed, so adapter
                    // positions keep matching the JSON indices.
                    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 1));
                } else {
                    holder.itemView.setVisibility(View.VISIBLE);
                    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    holder.mainContainer.setVisibility(View.VISIBLE);
                    holder.lastContainer.setVisibility(View.GONE);

                    holder.setMediaUri(items.getJSONObject(position).getString("video"));

                    // A "sound" value of 0 hides the audio toggle; the raw number is also passed
                    // on to the holder.
                    int hasSound = items.getJSONObject(position).getInt("sound");
                    if (hasSound == 0) {
                        holder.img_audio.setVisibility(View.GONE);
                    } else {
                        holder.img_audio.setVisibility(View.VISIBLE);
                    }
                    holder.setAudioEnabled(hasSound);
                    Picasso.get().load(items.getJSONObject(position).getString("profile_pic")).placeholder(R.drawable.ic_user_default).error(R.drawable.ic_user_default).into(holder.userImage);
                    Picasso.get().load(items.getJSONObject(position).getString("icon")).placeholder(R.drawable.ic_blank).error(R.drawable.ic_blank).into(holder.img_source);

                    // The remote thumbnail is loaded only while the holder has no pausedFrame, so
                    // a holder that has one keeps showing it when rebound.
                    if (holder.pausedFrame == null) {
                        Picasso.get().load(items.getJSONObject(position).getString("thumbnail")).placeholder(R.drawable.thumb_preview).error(R.drawable.thumb_preview).into(holder.img_thumb);
                    }

                    holder.applyVolume();
                    if (muted) {
                        holder.img_audio.setImageResource(R.drawable.ic_audio_off);
                    } else {
                        holder.img_audio.setImageResource(R.drawable.ic_audio_on);
                    }

                    // Flips the adapter-wide flag and updates only this row's icon before applying
                    // the volume.
                    holder.img_audio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (muted) {
                                muted = false;
                                holder.img_audio.setImageResource(R.drawable.ic_audio_on);
                            } else {
                                muted = true;
                                holder.img_audio.setImageResource(R.drawable.ic_audio_off);
                            }
                            holder.applyVolume();
                        }
                    });
                    holder.nameText.setText(items.getJSONObject(position).getString("username"));

                    // Avatar, name and source icon all follow the post's link, while taps on the
                    // rest of the row go through handleItemClick.
                    View.OnClickListener linkClickListener = v -> {
                        openLink(position, v);
                    };
                    holder.userImage.setOnClickListener(linkClickListener);
                    holder.nameText.setOnClickListener(linkClickListener);
                    holder.img_source.setOnClickListener(linkClickListener);

                    holder.itemView.setOnClickListener(v -> {
                        handleItemClick(position, holder, v);
                    });

                    // Only row 0 auto-plays, one second after binding, so the view has time to
                    // attach before play starts.
                    if (position == 0 && autoPlayPending) {
                        holder.itemView.postDelayed(() -> {
                            autoPlay(holder);
                        }, 1000);
                    }
                }

            }


        } catch (JSONException e) {
            // A missing or mistyped field stops the bind where it happened, leaving the row partly
            // set up.
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public ToroViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is ignored: every row inflates the same layout, and the adapter itself is
        // passed into the holder.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_feed, parent, false);
        ToroViewHolder tovoHolder = new ToroViewHolder(view, selector, this);
        if (selector != null) tovoHolder.itemView.setOnLongClickListener(selector);
        return tovoHolder;
    }

}
