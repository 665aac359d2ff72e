/*
 * Binds a JSON array of feed posts to video cards, plus one extra footer row that holds a
 * share-with-hashtag link. Each post's type field decides whether it shows for the current
 * purchase state. Its video, sound, avatar, icon, thumbnail, username and link fields fill the
 * card. Taps on the avatar, name or icon open the post's link or the premium offering. Taps on the
 * card do that only for offer and openurl links and otherwise toggle playback. The first screenful
 * of cards scales in once, and the first card starts playing a second after its first bind.
 */
package com.welledor.ig.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.welledor.ig.R;
import com.welledor.ig.Utils;
import com.welledor.ig.utils.PhUtils;
import com.welledor.ig.views.ToroViewHolder;
import com.squareup.picasso.Picasso;

import im.ene.toro.widget.PressablePlayerSelector;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedAdapter extends RecyclerView.Adapter<ToroViewHolder> {

    /**
     * One mute flag for the whole adapter; toggling it on any card changes it for every card bound
     * afterwards.
     */
    public boolean mute = true;
    JSONArray items;
    Context context;
    boolean hasPurchase;
    /**
     * Cleared by the delayed autoplay of row 0, so that autoplay is posted only until it first
     * runs.
     */
    boolean firstLoad = true;

    private final PressablePlayerSelector selector;

    /**
     * How many cards fit on screen, set in the constructor; it bounds which positions get the
     * enter animation.
     */
    int visibleItemCount;

    @Override
    @NonNull
    public ToroViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View inflated = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_video_feed, parent, false);

        ToroViewHolder vh = new ToroViewHolder(inflated, selector,this);

        // The selector is optional; without it, cards get no long-click handling.
        if (selector != null) {
            vh.itemView.setOnLongClickListener(selector);
        }

        return vh;
    }

    /**
     * Highest position animated so far; it only grows, so scrolling back never replays the
     * animation.
     */
    private int lastAnimatedPosition = -1;
    private void runEnterAnimation(View view, int position) {

        // Each position animates at most once, and only if it lies within the first screenful. The
        // delay is 70 ms per position, so position 2 starts after 140 ms.
        if (position > lastAnimatedPosition && position < visibleItemCount) {
            lastAnimatedPosition = position;

            view.setScaleX(0.0f);
            view.setScaleY(0.0f);

            view.animate()
                    .scaleX(1)
                    .scaleY(1)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(500)
                    .setStartDelay(position*70)
                    .start();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ToroViewHolder holder, int position) {
        try {

            runEnterAnimation(holder.itemView,position);
            // An index equal to items.length() is the extra footer row added by getItemCount.
            if (position == items.length()) {
                holder.itemView.setVisibility(View.VISIBLE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                holder.mainView.setVisibility(View.GONE);
                holder.lastView.setVisibility(View.VISIBLE);

                String linkText = context.getString(R.string.share_with_hashtag) + " " +
                        "<a href='https://www.instagram.com/explore/tags/MadeWithScribbl/'><b><font color=\"#99348d\">#MadeWithScribbl</font></b></a>";

                holder.txt_link.setText(Html.fromHtml(linkText, Html.FROM_HTML_MODE_LEGACY));
                holder.txt_link.setMovementMethod(LinkMovementMethod.getInstance());

                return;
            }
                // Posts with type 2 show only with a purchase and type 1 only without one; any
                // other value always shows.
                int validLevel = items.getJSONObject(position).getInt("type");

                if (validLevel == 2) {
                    if (!hasPurchase) {
                        // Hidden rows are made GONE with 0 by 1 layout params, so they take up no
                        // space in the list.
                        holder.itemView.setVisibility(View.GONE);
                        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 1));
                        return;
                    }
                } else {
                    if (validLevel == 1 && hasPurchase) {
                        holder.itemView.setVisibility(View.GONE);
                        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 1));
                        return;
                    }
                }

            // Visibility and layout params are reset on every shown row, because the holder may
            // have been hidden or used as the footer earlier.
            holder.itemView.setVisibility(View.VISIBLE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            holder.mainView.setVisibility(View.VISIBLE);
            holder.lastView.setVisibility(View.GONE);

            holder.bind(items.getJSONObject(position).getString("video"));
            // A sound value of 0 hides the audio button; any other value shows it.
            int hasSounf = items.getJSONObject(position).getInt("sound");
            if (hasSounf == 0) {
                holder.img_audio.setVisibility(View.GONE);
            } else {
                holder.img_audio.setVisibility(View.VISIBLE);
            }
            holder.setAudio(hasSounf);





            Picasso.get()
                    .load(items.getJSONObject(position).getString("profile_pic"))
                    .placeholder(R.drawable.ic_user_default)
                    .error(R.drawable.ic_user_default)
                    .into(holder.img_user);

            Picasso.get()
                    .load(items.getJSONObject(position).getString("icon"))
                    .placeholder(R.drawable.ic_blank)
                    .error(R.drawable.ic_blank)
                    .into(holder.img_source);


            // The thumbnail is loaded only when the holder doesn't already have its own bitmap.
            if (holder.thumbBitmap == null) {
                Picasso.get()
                        .load(items.getJSONObject(position).getString("thumbnail"))
                        .placeholder(R.drawable.thumb_preview)
                        .error(R.drawable.thumb_preview)
                        .into(holder.img_thumb);
            }


            holder.setAudioLevel();
            if (mute)
                holder.img_audio.setImageResource(R.drawable.ic_audio_off);
            else
                holder.img_audio.setImageResource(R.drawable.ic_audio_on);


            // Flips the shared mute flag, updates this card's icon and reapplies the audio level.
            holder.img_audio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mute) {
                        mute = false;
                        holder.img_audio.setImageResource(R.drawable.ic_audio_on);
                    } else {
                        mute = true;
                        holder.img_audio.setImageResource(R.drawable.ic_audio_off);
                    }

                    holder.setAudioLevel();

                }
            });

            holder.txt_name.setText(items.getJSONObject(position).getString("username"));




            View.OnClickListener listener = v -> {

                try {
                    String link = items.getJSONObject(position).getString("link");

                    if (link.equalsIgnoreCase("offer")) {
                        // The cast needs the context to be an Activity.
                        PhUtils.showPremiumOffering((Activity)context, "feed_offer");
                    } else {
                        if (link.startsWith("openurl://")) {
                            PhUtils.ignoreNextAppStart();
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(link.substring(10))));
                        } else {
                            PhUtils.ignoreNextAppStart();
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(link)));
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }



            };

            holder.img_user.setOnClickListener(listener);
            holder.txt_name.setOnClickListener(listener);
            holder.img_source.setOnClickListener(listener);
            // Unlike the listener above, plain links aren't opened here. Only offer and openurl
            // links return early; everything else, including a failed read of link, falls through
            // to toggle playback.
            holder.itemView.setOnClickListener(v -> {

                try {
                    String link = items.getJSONObject(position).getString("link");

                    if (link.equalsIgnoreCase("offer")) {
                        PhUtils.showPremiumOffering((Activity)context, "feed_offer");
                        return;
                    }
                    if (link.startsWith("openurl://")) {
                        PhUtils.ignoreNextAppStart();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(link.substring(10))));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (holder.isPlaying()) {
                    holder.pause();
                } else {
                    holder.play();
                }
            });


            // Row 0 starts playing one second after its first bind if it isn't already playing;
            // firstLoad is cleared only when that delayed task runs.
            if (position == 0 && firstLoad) {
                holder.itemView.postDelayed(() -> {
                    firstLoad = false;
                            if (!holder.isPlaying()) {
                                holder.play();
                            }
                    }, 1000);
            }






        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    @Override
    public int getItemCount() {
        return items.length() + 1; // Add another view for share
    }



    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so holders are never reused between different
        // positions.
        return position;
    }


    public FeedAdapter(Context context, JSONArray items, @Nullable PressablePlayerSelector selector, boolean hasPurchase) {
        this.selector = selector;
        this.items = items;
        this.context =context;
        this.hasPurchase = hasPurchase;

        // Screen height less 60, divided by 200 dp in pixels, using integer division. For example,
        // a 1920 height with dpToPx(200) at 600 gives (1920 - 60) / 600 = 3.
        visibleItemCount  =(Utils.getScreenHeight(context) - 60) / Utils.dpToPx(200);
    }

}
