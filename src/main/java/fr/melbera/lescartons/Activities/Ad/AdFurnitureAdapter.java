/*
 * Lists furniture rows, each with a name in light Futura and a price in bold coral Futura followed
 * by the euro sign. Rows are recycled: a new row is inflated only when none is passed in, and its
 * ViewHolder is kept in the view's tag.
 */
package fr.melbera.lescartons.Activities.Ad;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.melbera.lescartons.R;

import java.util.ArrayList;

public class AdFurnitureAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, so getCount follows changes made to the caller's list.
     */
    private ArrayList<AdFurnitureModel> items;

    public AdFurnitureAdapter(Context context, ArrayList<AdFurnitureModel> items) {
        super();
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent's context replaces the one given to the constructor and is used for inflating
        // and resources.
        context = parent.getContext();
        // typeFace
        Typeface futuraLight = Typeface.createFromAsset(context.getAssets(), "fonts/Futura_light.ttf");
        Typeface futuraBold = Typeface.createFromAsset(context.getAssets(), "fonts/Futura_bold.otf");
        // Global vars
        ViewHolder viewHolder;
        AdFurnitureModel temp;
        // Reuse the recycled view or inflate a new one
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_ad_listview, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The holder is refilled on every call, because a recycled row still shows its previous
        // item.
        temp = (AdFurnitureModel) getItem(position);
        viewHolder.furnitureName.setText(temp.getFurnitureName());
        viewHolder.furnitureName.setTypeface(futuraLight);
        // The price's string form is followed by the euro sign.
        viewHolder.furniturePrice.setText(String.valueOf(temp.getFurniturePrice()) + "\u20ac");
        viewHolder.furniturePrice.setTypeface(futuraBold);
        viewHolder.furniturePrice.setTextColor(context.getResources().getColor(R.color.cartons_corail));
        return convertView;
    }

    /**
     * Looks up the two text views once per inflated row.
     */
    private class ViewHolder {
        TextView furnitureName;
        TextView furniturePrice;

        public ViewHolder(View itemView) {
            furnitureName = (TextView) itemView.findViewById(R.id.item_ad_list_tv_furniture_name);
            furniturePrice = (TextView) itemView.findViewById(R.id.item_ad_list_tv_furniture_price);
        }
    }
}
