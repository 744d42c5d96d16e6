package fr.melbera.lescartons.Activities.Ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import fr.melbera.lescartons.Models.Models.AnnounceModel;
import fr.melbera.lescartons.Models.Models.RoomModel;
import fr.melbera.lescartons.Models.Models.StuffModel;
import fr.melbera.lescartons.Models.Models.TranslationModel;
import fr.melbera.lescartons.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per room. Each page shows the room picture with a marker at each stuff's percentage
 * position, plus a list of the stuffs. Markers and rows both open a tooltip.
 */
public class AdViewPagerAdapter extends PagerAdapter {

    private Context mContext;
    private String mURL;
    private AdTooltipWindow mTooltipWindow;
    private Bitmap mBitmap;
    private List<RoomModel> listRooms;
    private String[] mPictureNames;
    private int mPosition;
    private AnnounceModel mAnnounceModel;

    private int mCurrentPosition = -1;

    //Constructor
    public AdViewPagerAdapter(Context context, List<RoomModel> rooms, AnnounceModel announceModel) {
        mAnnounceModel = announceModel;
        mContext = context;
        listRooms = rooms;
        // Picture names are cached by index, so a page position indexes both mPictureNames and
        // listRooms. Rooms added after construction have no picture name.
        mPictureNames = new String[listRooms.size()];
        for (int i =0; i < listRooms.size();i++ ){
            mPictureNames[i] = listRooms.get(i).getPicture_name();
        }
    }

    //Method1 to indicate the number item for ViewPager
    @Override
    public int getCount() {
        return listRooms.size();
    }

    //Method2 to tell whether a page view belongs to the given key object
    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as its key.
        return view == o;
    }

    //POur designer les pages correctement
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // Re-measures only when the primary page changes, so the pager height follows the current
        // page. mCurrentPosition starts at -1, so the first page is always measured. The container
        // must be an AdCustomPager.
        if (position != mCurrentPosition) {
            View page = (View) object;
            AdCustomPager pager = (AdCustomPager) container;
            if (page != null) {
                mCurrentPosition = position;
                pager.measureCurrentView(page);
            }
        }
    }

    //Method to destroy the item in the pager
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    //Method to inflate items or to create it
    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        final View view = LayoutInflater.from(mContext).inflate(R.layout.item_ad_viewpager, container, false);

        // Each new page replaces this field. Marker clicks read the field at click time, so they
        // use the window of the most recently created page.
        mTooltipWindow = new AdTooltipWindow(mContext.getApplicationContext());

        final ImageView mImageView          = (ImageView) view.findViewById(R.id.ad_large_image);
        final RelativeLayout relativePlan   = (RelativeLayout) view.findViewById(R.id.item_ad_layout_relative);

        // Update URL with Position
        mURL = "https://www.boxshop.example/media/cache/main_room_picture/" + mPictureNames[position];

        // Glide
        Glide.with(mContext).load(mURL).into(mImageView);

        // The picture is downloaded off the main thread; on failure it stays null. The pager builds
        // the next page before this one is drawn: this page's markers keep its own picture, and wait
        // for it in onPreDraw, so its arrival lays the page out again.
        final Bitmap[] pageBitmap = new Bitmap[1];
        final AdAsyncTaskLoadImage loadImage = new AdAsyncTaskLoadImage() {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                pageBitmap[0] = bitmap;
                mImageView.requestLayout();
            }
        };
        loadImage.execute(mURL);
        final ArrayList<AdFurnitureModel> furnitureList = new ArrayList<>();

        // Listes stuff

        final RoomModel roomModel = listRooms.get(position);

        if (roomModel.getStuffs() != null){
            for (int i = 0; i < roomModel.getStuffs().size();i++){

                final StuffModel stuffModel =  roomModel.getStuffs().get(i);

                // Get useful data for screen view
                final String typeName     = stuffModel.getType().getTranslations().get(0).getName();
                final int price = stuffModel.getPrice();
                final double posX         = stuffModel.getPos_x();
                final double posY         = stuffModel.getPos_y();

                // Once the view is created
                ViewTreeObserver imageTreeObserver = mImageView.getViewTreeObserver();
                // Image sizes are only known once layout is done and the picture has arrived. Each
                // listener removes itself on its first run after that, so each stuff adds exactly
                // one marker.
                imageTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (loadImage.getStatus() != AsyncTask.Status.FINISHED) {
                            return true;
                        }
                        mImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                        final double viewH = mImageView.getHeight();
                        final double viewW = mImageView.getWidth();

                        // Bitmap image; without one the markers are placed on the whole view
                        double bmpW = (pageBitmap[0] != null ? pageBitmap[0].getWidth() : viewW);
                        double bmpH = (pageBitmap[0] != null ? pageBitmap[0].getHeight() : viewH);

                        // Compare ratios
                        double imgW;

                        // Fit-centre: when the bitmap is relatively taller than the view, the
                        // height limits the drawn width. Example: view 1000x500 and bitmap 800x800
                        // give imgW 500 and scale 0.625, so imgH is 500.
                        if (viewH*bmpW <= viewW*bmpH){
                            imgW = (viewH*bmpW)/bmpH;
                        } else {
                            imgW = viewW;
                        }

                        // Scale
                        double scale    = imgW/bmpW;
                        double imgH     = scale*bmpH;
                        imgW     = scale*bmpW;

                        // Insert stuffs
                        final ImageView marker = new ImageView(mContext);

                        int markerW = (int) mContext.getResources().getDimension(R.dimen.marker_stuff_dim);
                        int markerH = (int) mContext.getResources().getDimension(R.dimen.marker_stuff_dim);

                        // Params
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(markerW, markerH);

                        marker.setImageDrawable(container.getResources().getDrawable(R.drawable.stufflabel));

                        // Set de la position via DP (position dpi en pixel) PAR RAPPORT A POSITION XY
                        double shiftX = (viewW - imgW)/2;
                        
                        // pos_x and pos_y are percentages of the drawn image. With the example
                        // above, posX 50 gives 0.5*500 + 250 = 500.
                        double finalRatioX = (posX/100);
                        double finalRatioY = (posY/100);
                        double finalposX = (finalRatioX * imgW)+shiftX;
                        // Only x gets the centring shift. No vertical offset is added.
                        double finalposY = (finalRatioY * imgH);

                        // Subtracting the full marker size puts the marker's bottom-right corner
                        // on the point. A 40 px marker at 500 gets a left margin of 460.
                        layoutParams.leftMargin = (int)finalposX -markerW;
                        layoutParams.topMargin = (int)finalposY-markerH;

                        marker.setLayoutParams(layoutParams);

                        // TOOLTIP

                        marker.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // The popup is shown only if it is not already open, but its text
                                // is refreshed on every click.
                                if (!mTooltipWindow.isTooltipShown()){
                                    mTooltipWindow.showToolTip(marker, mAnnounceModel);
                                }
                                // Get data back to set Tooltip text
                                int state           = stuffModel.getState();
                                String txtPrice      = mContext.getResources().getString(R.string.tooltip_price, String.valueOf(price));
                                String description  = stuffModel.getDescription();

                                mTooltipWindow.setFonts();
                                mTooltipWindow.setTooltipText(typeName, txtPrice, description, state);
                            }
                        });

                        // Finally
                        relativePlan.addView(marker);

                        // Populate the listview version
                        furnitureList.add(new AdFurnitureModel(typeName, price));
                        // The list's adapter was set before this row was added: tell the list.
                        ((AdFurnitureAdapter) ((AdNonScrollListView) view.findViewById(R.id.ad_list_furnitures_view_pager)).getAdapter()).notifyDataSetChanged();

                        // Returning true lets the current frame draw.
                        return true;
                    }
                });

                mPosition = position;
            }
        }

        // Listview
        AdFurnitureAdapter itemsAdapter = new AdFurnitureAdapter(view.getContext(), furnitureList);
        AdNonScrollListView furnitureListView = (AdNonScrollListView) view.findViewById(R.id.ad_list_furnitures_view_pager);
        furnitureListView.setAdapter(itemsAdapter);

        // Tooltip at listview with click event listener
        furnitureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A new window is created on each click, so isTooltipShown is false here. The
                // announce becomes the thread's announce if the chat button is pressed.
                final AdTooltipWindow furnitureTooltip = new AdTooltipWindow(mContext.getApplicationContext());

                if (!furnitureTooltip.isTooltipShown()){
                    furnitureTooltip.showToolTip(view, mAnnounceModel);
                }

                if (roomModel.getStuffs() != null) {
                    // Assumes list rows follow the order of getStuffs.
                    final StuffModel sModel = roomModel.getStuffs().get(position);
                    // Get data back to set Tooltip text
                    String typeName = sModel.getType().getTranslations().get(0).getName();
                    final int price = sModel.getPrice();
                    final int state = sModel.getState();
                    String txtPrice = mContext.getResources().getString(R.string.tooltip_price, String.valueOf(price));
                    String description  = sModel.getDescription();

                    furnitureTooltip.setFonts();
                    furnitureTooltip.setTooltipText(typeName, txtPrice, description, state);
                }

            }
        });

        // Finally
        container.addView(view);

        // This view is also the key checked by isViewFromObject.
        return view;
    }
}
