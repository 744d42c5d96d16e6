package fr.melbera.lescartons.Utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import fr.melbera.lescartons.R;

/**
 * Counts the launches in the "AppRater" preferences and, from the third one on, asks the user to
 * rate the app until it is rated or "never" is chosen.
 */
public class AppRater {

    private static final int LAUNCHES_UNTIL_PROMPT = 3;

    public static void appLaunched(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("AppRater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontShowAgain", false)) {
            return;
        }

        int launchCount = prefs.getInt("launchCount", 0) + 1;
        prefs.edit().putInt("launchCount", launchCount).apply();

        if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.apprater_title)
                    .setMessage(R.string.apprater_message)
                    .setPositiveButton(R.string.apprater_rate, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean("dontShowAgain", true).apply();
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        }
                    })
                    // "Later" only closes the dialog: it comes back on the next launch
                    .setNeutralButton(R.string.apprater_later, null)
                    .setNegativeButton(R.string.apprater_never, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean("dontShowAgain", true).apply();
                        }
                    })
                    .show();
        }
    }
}
