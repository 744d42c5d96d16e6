/*
 * Shows chat messages in a RecyclerView, with the current user's messages on the right and
 * everyone else's on the left. getItemViewType compares each author's id with the user held by
 * UserSingleton. onCreateViewHolder inflates the matching layout and records the side in mIsRight
 * and the view in mItemView, and the view holder's constructor reads both straight away to find
 * the side-specific views and background color. onBindViewHolder fills name, date and text, then
 * loads the avatar with Glide: a default drawable picked by civility when no picture name is set,
 * otherwise an image fetched by picture name.
 */
package fr.melbera.lescartons.Activities.Chat;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.melbera.lescartons.Models.Models.MessageModel;
import fr.melbera.lescartons.R;
import fr.melbera.lescartons.Singletons.UserSingleton;
import fr.melbera.lescartons.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatAdapterViewHolder> {

    /**
     * Most recently inflated item view; the holder constructor and onBindViewHolder take their
     * resources from its context.
     */
    private View mItemView;
    private static final int RIGHT = 0;
    private static final int LEFT = 1;
    /**
     * Set by onCreateViewHolder just before it builds the holder, whose constructor reads it; the
     * assignment must come before the constructor call.
     */
    private boolean mIsRight = false;

    private List<MessageModel> mMessage = new ArrayList<>();

    private UserSingleton userSingleton = UserSingleton.getUserSingletonInstance();

    // Constructor
    public ChatAdapter(List<MessageModel> mMessage) {
        // Keeps the caller's list itself, so getItemCount and binding see whatever that list
        // holds.
        this.mMessage = mMessage;
    }

    //method to determine if the item is on the right or left
    @Override
    public int getItemViewType(int position) {
        // A message whose author id equals the stored user's id goes right; every other message
        // goes left.
        return (mMessage.get(position).getCreated_by().getId() == userSingleton.getUserModel().getId()) ? RIGHT : LEFT;
    }

    //creates the view holder for the given view type
    @Override
    public ChatAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        //Handles the display of the chat
        //inflates the corresponding layout (right or left) and wraps it in a view holder
        mItemView = null;
        // Only RIGHT and LEFT are produced by getItemViewType, so one of the two layouts is always
        // inflated.
        switch (viewType) {

            case RIGHT:
                mItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_right, parent, false);
                mIsRight = true;
                break;

            case LEFT:
                mItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_left, parent, false);
                mIsRight = false;
                break;
        }
        return new ChatAdapterViewHolder(mItemView);
    }

    @Override
    public int getItemCount() {
        return mMessage.size();
    }

    @Override
    public void onBindViewHolder(ChatAdapterViewHolder holder, final int position) {

        // Places the elements to the corresponding id
        MessageModel messageModel = mMessage.get(position);
        String firstnameMessage = mMessage.get(position).getCreated_by().getFirstname();
        String lastnameMessage = mMessage.get(position).getCreated_by().getLastname();
        // Name shown above the message, built from the author's first and last names.
        String fullName = Utils.concatenateName(firstnameMessage, lastnameMessage);
        holder.username.setText(fullName);
        holder.date.setText(mMessage.get(position).getCreated_at());
        holder.message.setText(messageModel.getMessage());

        String picture = mMessage.get(position).getCreated_by().getPicture_name();
        String civility = mMessage.get(position).getCreated_by().getCivility();
        //checks if a picture has been assigned and depending on
        //the civility will assign a default picture
        if (picture == null && civility.equals("F")) {
            Drawable defaultPicture = mItemView.getContext().getResources().getDrawable(R.drawable.femaledefaultpicture);
            Glide
                    .with(holder.avatar.getContext())
                    .load(defaultPicture)
                    .into(holder.avatar);
        } else if (picture == null && civility.equals("M")) {
            Drawable defaultPicture = mItemView.getContext().getResources().getDrawable(R.drawable.maledefaultpicture);
            Glide
                    .with(holder.avatar.getContext())
                    .load(defaultPicture)
                    .into(holder.avatar);
        } else { //otherwise select the corresponding user image
        // Both listener methods return false, so Glide still handles the result itself: on failure
        // the stack trace is printed and its usual failure handling runs, and on success it sets
        // the image.
        Glide
                    .with(holder.avatar.getContext())
                    .load("https://www.moving-app.example/media/cache/profile_picture/" + picture)
                    .listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    return false;
                }
            })
                    .into(holder.avatar);
        }
    }


    /**
     * Holds the four views of one message row; which ids it looks up depends on mIsRight at
     * construction time.
     */
    class ChatAdapterViewHolder extends RecyclerView.ViewHolder {

        TextView username;
        TextView date;
        TextView message;
        CircleImageView avatar;

        ChatAdapterViewHolder(View v) {

            super(v);

            //Use 2 personalized fonts for this class
            Typeface fontLight = Typeface.createFromAsset(v.getContext().getAssets(), "fonts/Futura_light.ttf");
            Typeface fontBold = Typeface.createFromAsset(v.getContext().getAssets(), "fonts/Futura_bold.otf");

            // If it is the user's message or the interlocutor
            if (mIsRight) {
                username = (TextView) v.findViewById(R.id.item_message_right_tv_username);
                date = (TextView) v.findViewById(R.id.item_message_right_tv_date);
                message = (TextView) v.findViewById(R.id.item_message_right_tv_message);
                avatar = (CircleImageView) v.findViewById(R.id.item_message_right_img_avatar);
                message.setBackgroundColor(mItemView.getContext().getResources().
                        getColor(R.color.cartons_gris_pale));
            } else {
                username = (TextView) v.findViewById(R.id.item_message_left_tv_username);
                date = (TextView) v.findViewById(R.id.item_message_left_tv_date);
                message = (TextView) v.findViewById(R.id.item_message_left_tv_message);
                avatar = (CircleImageView) v.findViewById(R.id.item_message_left_img_avatar);
                message.setBackgroundColor(mItemView.getContext().getResources().
                            getColor(R.color.cartons_sable));
            }

            username.setTypeface(fontBold);
            date.setTypeface(fontLight);
            message.setTypeface(fontLight);

        }
    }
}
