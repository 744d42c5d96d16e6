/*
 * Shows a popup card for one announce item and lets the user open a buyer chat about that announce
 * from it. The constructor inflates a single content view, and every later call works on that same
 * view: showToolTip sizes and places the popup under its anchor, setFonts and setTooltipText fill
 * its texts and star image, and addClickListener wires its button. Because the view is shared, the
 * text can be set before or after the popup is shown and the visible card updates either way.
 */
package fr.melbera.lescartons.Activities.Ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import fr.melbera.lescartons.Activities.MainActivity;
import fr.melbera.lescartons.Models.Models.AnnounceModel;
import fr.melbera.lescartons.Models.Models.ContactThreadModel;
import fr.melbera.lescartons.R;
import fr.melbera.lescartons.Singletons.UserSingleton;

public class AdTooltipWindow {

    // Private members

    private Context ctx;
    /**
     * Created once per instance, so isTooltipShown and dismissTooltip act on the popup that
     * showToolTip opened.
     */
    private PopupWindow tipWindow;
    /**
     * Inflated once and reused on every showing, so values set by earlier calls stay until
     * overwritten.
     */
    private View contentView;
    private LayoutInflater inflater;

    private static final int MSG_DISMISS_TOOLTIP = 100;

    // Public methods

    public AdTooltipWindow(Context ctx) {
        this.ctx = ctx;

        tipWindow = new PopupWindow(ctx);
        inflater =  (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so it gets no layout params; its size is measured by hand in
        // showToolTip.
        contentView = inflater.inflate(R.layout.tooltip_layout, null);
    }

    void showToolTip(View anchor, AnnounceModel announceModel) {
        tipWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        tipWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        tipWindow.setOutsideTouchable(true);
        tipWindow.setTouchable(true);
        tipWindow.setFocusable(true);

        // Clé fonctionnelle : setBackgroundDrawable pour se dissmisser
        tipWindow.setBackgroundDrawable(new BitmapDrawable(
                ctx.getResources(),
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        ));

        //set layout in PopupWindow
        tipWindow.setContentView(contentView);
        // The listener is replaced on each showing, so the button uses the announce passed in most
        // recently.
        addClickListener(announceModel);

        // Location origin
        int[] info = new int[2];

        // Get the anchor to location
        anchor.getLocationOnScreen(info);

        // Create the Rect from Anchor information
        Rect anchorRect = new Rect(info[0], info[1], info[0] + anchor.getWidth(), info[1] + anchor.getHeight());

        // Mesurement specifications
        int widthSpec = WindowManager.LayoutParams.WRAP_CONTENT;
        int heightSpec = WindowManager.LayoutParams.WRAP_CONTENT;

        // Mesure view
        contentView.measure(widthSpec, heightSpec);

        // Get the measured height
        int contentViewHeight = contentView.getMeasuredHeight();
        // The measured width is needed to centre the popup horizontally on the anchor.
        int contentViewWidth = contentView.getMeasuredWidth();

        // Deplace x via anchorRect

        int locX = anchorRect.centerX();

        // Half the popup width is subtracted from the anchor's centre: an anchor at left 100 and
        // 40 wide has centre 120; a popup 200 wide gives msrWdh 100 and posX 20, shown at 50 after
        // the +30 offset.
        int msrWdh = contentViewWidth/2;

        int posX = locX - msrWdh;

        // This is the anchor's vertical centre, not its bottom: top 300 and height 40 give bottom
        // 340 and posY 320, shown at 370 after the +50 offset.
        int posY = anchorRect.bottom - (anchorRect.height()/2);

        // Get The Up Navigator
        ImageView tooltip_up_nav = (ImageView) contentView.findViewById(R.id.tooltip_nav_up);
        // Set the X location
        tooltip_up_nav.setX(anchorRect.centerX() - msrWdh);

        // Showing the tooltip
        tipWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, posX + 30, posY + 50);
    }

    /**
     * tipWindow is set in the constructor, so the result depends on whether the popup is currently
     * on screen.
     */
    boolean isTooltipShown() {
        return tipWindow != null && tipWindow.isShowing();
    }

    /**
     * Does nothing when the popup is not showing, so repeated calls are harmless.
     */
    void dismissTooltip() {
        if (tipWindow != null && tipWindow.isShowing())
            tipWindow.dismiss();
    }


    /**
     * Typefaces are loaded from assets on every call; the asset files must exist, because
     * createFromAsset throws when they are missing.
     */
    public void setFonts(){
        Typeface futuraLight = Typeface.createFromAsset(ctx.getAssets(), "fonts/Futura_light.ttf");
        Typeface futuraBold = Typeface.createFromAsset(ctx.getAssets(), "fonts/Futura_bold.otf");

        TextView title      = (TextView) contentView.findViewById(R.id.tooltip_title);
        TextView state      = (TextView) contentView.findViewById(R.id.tooltip_state);
        TextView price      = (TextView) contentView.findViewById(R.id.tooltip_price);
        TextView description= (TextView) contentView.findViewById(R.id.tooltip_description);
        Button btnToChat      = (Button) contentView.findViewById(R.id.tooltip_button);

        title.setTypeface(futuraBold);
        state.setTypeface(futuraLight);
        price.setTypeface(futuraLight);
        description.setTypeface(futuraLight);
        btnToChat.setTypeface(futuraBold);
    }


    /**
     * state picks one of four star images, from 1 to 4; any other value leaves the image from the
     * previous call in place, since the view is reused.
     */
    public void setTooltipText(String txtTitle, String txtPrice, String txtDescription, int state){
        TextView title      = (TextView) contentView.findViewById(R.id.tooltip_title);
        TextView price      = (TextView) contentView.findViewById(R.id.tooltip_price);
        TextView description= (TextView) contentView.findViewById(R.id.tooltip_description);

        title.setText(txtTitle);
        price.setText(txtPrice);
        description.setText(txtDescription);

        ImageView imageState      = (ImageView) contentView.findViewById(R.id.tooltip_state_image);
        Drawable drawOne        = contentView.getResources().getDrawable(R.drawable.stuffonestar);
        Drawable drawTwo        = contentView.getResources().getDrawable(R.drawable.stufftwostars);
        Drawable drawThree      = contentView.getResources().getDrawable(R.drawable.stuffthreestars);
        Drawable drawFour       = contentView.getResources().getDrawable(R.drawable.stufffourstars);

        switch (state){
            case 1: imageState.setImageDrawable(drawOne);
                break;
            case 2: imageState.setImageDrawable(drawTwo);
                break;
            case 3: imageState.setImageDrawable(drawThree);
                break;
            case 4: imageState.setImageDrawable(drawFour);
                break;
        }
    }

    /**
     * Each call replaces the button's listener, and the new listener captures announceModel; the
     * current user is read from the singleton at click time, not when the listener is set.
     */
    public void addClickListener(final AnnounceModel announceModel){
        Button btnToChat      = (Button) contentView.findViewById(R.id.tooltip_button);
        btnToChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Useful models initiation
                // Build a relevant ThreadModel
                ContactThreadModel threadModel = new ContactThreadModel();
                // Add the current announce
                threadModel.setAnnounce(announceModel);
                // He is the buyer
                threadModel.setBuyer(UserSingleton.getUserSingletonInstance().getUserModel());
                // For UI purpose, update created by
                threadModel.setCreated_by(UserSingleton.getUserSingletonInstance().getUserModel());

                // Go to chat window
                Intent chatIntent = new Intent(v.getContext(), MainActivity.class);
                // The receiving activity has to read these same three keys to open the chat as the
                // buyer.
                chatIntent.putExtra("intentFragment", "chat");
                chatIntent.putExtra("thread", threadModel);
                chatIntent.putExtra("profile", "buyer");
                // ctx is the application context: below API 24 it starts activities only in a new task.
                chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(chatIntent);
            }
        });
    }

}
