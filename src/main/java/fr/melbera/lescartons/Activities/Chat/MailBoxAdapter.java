/*
 * Binds each contact thread to a mailbox row showing the other party's name and avatar, the
 * announce name, and the date and text of the last message. Tapping a row starts MainActivity on
 * the chat fragment with that thread. The list passed to the constructor is kept by reference, so
 * the caller's later changes show once it notifies the adapter. Two things depend on comparing the
 * thread's buyer id with the logged-in user's id: which party counts as the other one, and the
 * "buyer" or "seller" profile the chat opens with.
 */
package fr.melbera.lescartons.Activities.Chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

import fr.melbera.lescartons.Activities.MainActivity;
import fr.melbera.lescartons.Models.Models.ContactThreadModel;
import fr.melbera.lescartons.R;
import fr.melbera.lescartons.Singletons.UserSingleton;
import fr.melbera.lescartons.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MailBoxAdapter extends RecyclerView.Adapter<MailBoxAdapter.MailBoxAdapterViewHolder> {
    /**
     * The empty list is replaced by the constructor argument, which is stored as given and not
     * copied.
     */
    private List<ContactThreadModel> mThreads = new ArrayList<>();
    /**
     * Holds the most recently inflated row. onBindViewHolder uses it only for a context to load
     * the default avatars.
     */
    private View mItemView;

    public MailBoxAdapter(List<ContactThreadModel> mThreads) {

        this.mThreads = mThreads;
    }

    @Override
    public MailBoxAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        int layoutIdForList = R.layout.item_mailbox_recycler;
        LayoutInflater inflater = LayoutInflater.from(context);
        mItemView = inflater.inflate(layoutIdForList, parent, false);
        MailBoxAdapterViewHolder viewHolder = new MailBoxAdapterViewHolder(mItemView);
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        return mThreads.size();
    }

    @Override
    public void onBindViewHolder(MailBoxAdapterViewHolder holder, int position) {

        // Stays empty when the buyer's first or last name is null.
        String userName = "";
        String pictureName;
        String civility;

        final ContactThreadModel contact = mThreads.get(position);
        //set color for item recycler (a recycled row gets its colour back for an even position)
        if ((position & 1) != 0) {
            // Odd positions are transparent and even ones pale grey, so positions 0 and 2 are grey
            // and 1 and 3 clear. Both branches set a colour because recycled rows keep their old
            // one.
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            holder.itemView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.cartons_gris_pale));
        }
        //show the other party: the buyer when I am not the buyer, otherwise the announce creator
        if (contact.getBuyer().getId() != UserSingleton.getUserSingletonInstance().getUserModel().getId()) {
            if (contact.getBuyer().getFirstname() != null && contact.getBuyer().getLastname() != null) {
                userName = Utils.concatenateName(contact.getBuyer().getFirstname(), contact.getBuyer().getLastname());
            }
            pictureName = contact.getBuyer().getPicture_name();
            civility = contact.getBuyer().getCivility();
        } else {

            // The announce creator's names are passed without a null check, unlike the buyer's.
            userName = Utils.concatenateName(contact.getAnnounce().getCreated_by().getFirstname(), contact.getAnnounce().getCreated_by().getLastname());
            pictureName = contact.getAnnounce().getCreated_by().getPicture_name();
            civility = contact.getAnnounce().getCreated_by().getCivility();
        }

        //prepare for bind
        holder.userName.setText(userName);
        holder.adName.setText(contact.getAnnounce().getName());
        // Expects at least one message in the thread. With 3 messages, index 2 supplies both the
        // date and the preview.
        holder.mailDate.setText(contact.getMessages().get(contact.getMessages().size() - 1).getCreated_at());
        // The preview background is reset to transparent on each bind.
        holder.mailPreview.setBackgroundColor(Color.TRANSPARENT);
        holder.mailPreview.setText(contact.getMessages().get(contact.getMessages().size() - 1).getMessage());
        // Civility is read only when there is no picture name, and it may be null. A null picture
        // with any civility other than "F" or "M" goes to the remote load, with null appended to
        // the URL.
        if (pictureName == null && "F".equals(civility)){
            Drawable placeholder = mItemView.getContext().getResources().getDrawable(R.drawable.femaledefaultpicture);
            // The local default avatar also goes through Glide, so it replaces any earlier request
            // on this recycled view.
            Glide
                    .with(holder.avatar.getContext())
                    .load(placeholder)
                    .into(holder.avatar);
        } else if (pictureName == null && "M".equals(civility)){
            Drawable placeholder = mItemView.getContext().getResources().getDrawable(R.drawable.maledefaultpicture);
            Glide
                    .with(holder.avatar.getContext())
                    .load(placeholder)
                    .into(holder.avatar);
        } else
        Glide
                .with(holder.avatar.getContext())
                .load("https://www.app-host.example/media/cache/profile_picture/" + pictureName)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                        // Returning false leaves failure handling to Glide; this listener only
                        // prints the error.
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide put the loaded drawable into the avatar view
                        // itself.
                        return false;
                    }
                })
                .into(holder.avatar);


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), MainActivity.class);

                // "chat" tells MainActivity which fragment to open. ChatFragment reads the
                // "thread" and "profile" extras from this intent.
                intent.putExtra("intentFragment", "chat");
                intent.putExtra("thread", contact);
                if (contact.getBuyer().getId() == UserSingleton.getUserSingletonInstance().getUserModel().getId()) {
                    intent.putExtra("profile", "buyer");
                } else {
                    intent.putExtra("profile", "seller");
                }

                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * Looks up the row's views once and applies the fonts and the ad name's colour. Binding then
     * only sets the text and images.
     */
    class MailBoxAdapterViewHolder extends RecyclerView.ViewHolder {

        TextView mailPreview;
        TextView userName;
        TextView adName;
        TextView mailDate;
        CircleImageView avatar;

        MailBoxAdapterViewHolder(View recyclerItem) {
            super(recyclerItem);
            // Both fonts are loaded from assets again for every holder created.
            Typeface fontLite = Typeface.createFromAsset(recyclerItem.getContext().getAssets(), "fonts/Futura_light.ttf");
            Typeface fontBold = Typeface.createFromAsset(recyclerItem.getContext().getAssets(), "fonts/Futura_bold.otf");
            userName = (TextView) recyclerItem.findViewById(R.id.item_mailbox_tv_username);
            adName = (TextView) recyclerItem.findViewById(R.id.item_mailbox_tv_ad_name);
            mailDate = (TextView) recyclerItem.findViewById(R.id.item_mailbox_tv_date);
            mailPreview = (TextView) recyclerItem.findViewById(R.id.item_mailbox_tv_mail_preview);
            avatar = (CircleImageView) recyclerItem.findViewById(R.id.item_mailbox_user_picture);
            userName.setTypeface(fontBold);
            adName.setTypeface(fontLite);
            adName.setTextColor(recyclerItem.getContext().getResources().getColor(R.color.cartons_corail));
            mailDate.setTypeface(fontLite);
            mailPreview.setTypeface(fontLite);

        }
    }
}
