package fr.melbera.lescartons.Activities.Home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import fr.melbera.lescartons.Activities.MainActivity;
import fr.melbera.lescartons.Models.Models.AnnounceModel;
import fr.melbera.lescartons.Models.Models.RoomModel;
import fr.melbera.lescartons.Models.Models.StuffModel;
import fr.melbera.lescartons.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Binds announcements to home rows: name, stuff types, main room picture, days to the end date,
 * favorite badge, and a tap that opens MainActivity on the ad.
 */
public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.HomeAdapterViewHolder> {

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms. This is computed in int, which can hold it, then
     * widened to long.
     */
    private final long CONST_DURATION_OF_DAY = 1000 * 60 * 60 * 24;
    private List<AnnounceModel> mAnnounceModel = new ArrayList<>();
    private View mItemView;

    public HomeAdapter(List<AnnounceModel> list) {
        mAnnounceModel = list;
    }

    @Override
    public HomeAdapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        mItemView = inflater.inflate(R.layout.item_home_recycler, parent, false);

        return new HomeAdapterViewHolder(mItemView);
    }

    class HomeAdapterViewHolder extends RecyclerView.ViewHolder {

        ImageView picture;
        TextView name;
        TextView date;
        TextView details;
        LinearLayout linearFavorite;
        TextView favorite;

        HomeAdapterViewHolder(View itemView) {
            super(itemView);
            Typeface lightFont = Typeface.createFromAsset(itemView.getContext().getAssets(), "fonts/Futura_light.ttf");

            this.name = itemView.findViewById(R.id.item_home_recycler_tv_name);
            this.name.setTypeface(lightFont);

            this.details = itemView.findViewById(R.id.item_home_recycler_tv_details);
            this.details.setTypeface(lightFont);

            this.date = itemView.findViewById(R.id.item_home_recycler_tv_limit_date);

            this.picture = itemView.findViewById(R.id.item_home_recycler_img_image);
            this.linearFavorite = itemView.findViewById(R.id.item_home_recycler_favorite);
            this.favorite = itemView.findViewById(R.id.item_home_recycler_tv_favorite);
            this.favorite.setTypeface(lightFont);
        }
    }

    public AnnounceModel getItem(int position) {
        return mAnnounceModel.get(position);
    }

    @Override
    public int getItemCount() {
        return mAnnounceModel.size();
    }

    @Override
    public void onBindViewHolder(HomeAdapterViewHolder holder, int position) {
        // Holders are never recycled, so a row never shows text or a picture left over from
        // another announcement. The cost is that each row scrolled in needs a new inflate and a
        // new typeface load in the holder constructor.
        holder.setIsRecyclable(false);

        //This must be final, otherwise I cannot put it in the listener at the end
        final AnnounceModel announceModel = mAnnounceModel.get(position);

        //Display the name of the ad
        holder.name.setText(announceModel.getName());

        // Stuff types are joined with ", ". If getRoom() is null or any lookup throws, the catch
        // builds the text from getRooms() alone, appending to whatever was collected before the
        // throw.
        String list = "";
        try {
            //Look for information "room"
            for (StuffModel stuffs : announceModel.getRoom().getStuffs()) {
                // Only the first translation is used; a type with no translations has no name and
                // is left out.
                if (stuffs.getType().getTranslations().isEmpty()) {
                    continue;
                }
                String stuffType = stuffs.getType().getTranslations().get(0).getName();
                stuffType += ", ";
                //Display the contents of the room
                list += stuffType;
            }

            // CHANGE WHEN MANY ROOMS
            for (RoomModel rooms : announceModel.getRooms()) {
                // it is possible that a room may not have content
                if (rooms.getStuffs() != null) {
                    for (StuffModel stuffs : rooms.getStuffs()) {
                        if (stuffs.getType().getTranslations().isEmpty()) {
                            continue;
                        }
                        String stuffType = stuffs.getType().getTranslations().get(0).getName();
                        stuffType += ", ";
                        list += stuffType;

                    }
                }
            }

            // it is possible that the list is empty
            if (list.length() > 2) {
                // Drops the trailing separator: "Chair, Table, " becomes "Chair, Table".
                list = list.substring(0, list.length() - 2);
            }
            holder.details.setText(list);

        } catch (Exception e) {
            // if it is the case that one has to find the announcement of the room, rooms or content

            // CHANGE WHEN MANY ROOMS
            if (announceModel.getRooms() != null) {
                for (RoomModel rooms : announceModel.getRooms()) {

                    // it is possible that a room may not have content
                    if (rooms.getStuffs() != null) {
                        for (StuffModel stuffs : rooms.getStuffs()) {
                            if (stuffs.getType().getTranslations().isEmpty()) {
                                continue;
                            }
                            String stuffType = stuffs.getType().getTranslations().get(0).getName();
                            stuffType += ", ";
                            list += stuffType;

                        }
                    }
                }
            }

            // it is possible that the list is empty
            if (list.length() > 2) {
                list = list.substring(0, list.length() - 2);
            }
            // Display the contents of the room
            holder.details.setText(list);
        }


        // A null getRoom() throws before Glide is called. The catch then loads the picture of each
        // room whose room_main is 1 into the same view.
        try {
            //Look for "room" information
            Glide.with(holder.picture.getContext())
                    //concatenation of the picture cache url and the picture name
                    .load("https://www.app-host.example/media/cache/main_room_picture/" + announceModel.getRoom().getPicture_name())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            e.printStackTrace();
                            // Returning false lets Glide carry on with its usual handling of the
                            // target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(holder.picture);
        } catch (Exception e) {

            // if it is the case that one must find the rooms database information
            // CHANGE WHEN MANY ROOMS
            if (announceModel.getRooms() != null) {
                for (RoomModel rooms : announceModel.getRooms()) {
                    if (rooms.getRoom_main() == 1) {
                        Glide.with(holder.picture.getContext())
                                //concatenation of the picture cache url and the picture name
                                .load("https://www.app-host.example/media/cache/main_room_picture/" + rooms.getPicture_name())
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        e.printStackTrace();
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }
                                })
                                .into(holder.picture);
                    }
                }
            }
        }

        //Here we retrieve the end date of the "Ad" for the intersection of the current date with it
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The end date is parsed as midnight in the device time zone. Math.abs makes a date
        // already past count like one ahead, and integer division floors, so 3.9 days left shows
        // 3.
        Date now = Calendar.getInstance().getTime();
        String limitDate = announceModel.getEnd_date();
        try {
            Date convertedDate = dateFormat.parse(limitDate);
            long daysLeft = Math.abs(convertedDate.getTime() - now.getTime()) / CONST_DURATION_OF_DAY;
            holder.date.setText(mItemView.getContext().getResources().getString(R.string.home_limit_date, daysLeft));
        } catch (ParseException e) {
            // On an unparseable date the text keeps the layout default, which is never stale since
            // holders are not reused.
            e.printStackTrace();
        }

        //If the ad is favorite, display the favorite text and logo
        if (announceModel.isFavorite()) {
            holder.linearFavorite.setVisibility(View.VISIBLE);
        } else {
            holder.linearFavorite.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent detailIntent = new Intent(v.getContext(), MainActivity.class);
                Bundle bundle = new Bundle();

                bundle.putString("intentFragment", "ad");
                bundle.putParcelable("object", announceModel);

                detailIntent.putExtras(bundle);
                v.getContext().startActivity(detailIntent);
            }
        });

    }
}
