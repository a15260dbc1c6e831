/*
 * Drives the row of navigation buttons shared by the app's screens. configureMenuButtons walks
 * every MenuButton, highlights the one for the current page, and wires each other button to show a
 * shared progress dialog and launch its screen by intent action. The hosting activity owns the
 * lifecycle calls: onPostResume creates the dialog if needed and hides it on return, and onDestroy
 * dismisses it.
 */
package com.elnetro.component;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.elnetro.R;

public class MainMenu
{

    private Activity activity;
    /**
     * The page being shown; its button is highlighted and left without a click listener.
     */
    private MenuButton current;

    /**
     * Created lazily by getProgressDialog or onPostResume; the click handler expects one of them
     * to have run first.
     */
    private ProgressDialog progressDialog;

    public MainMenu(Activity a, MenuButton currentPage)
    {
        this.activity = a;
        this.current = currentPage;
    }

    public void configureMenuButtons()
    {
        for (MenuButton btn : MenuButton.values())
            configureButton(btn);
    }

    private void configureButton(final MenuButton btnDef)
    {
        // Every constant's button id must exist in the activity's layout, since all of them are
        // looked up.
        Button btn = ((Button) activity.findViewById(btnDef.getButtonId()));

        if (btnDef.equals(current))
        {
            // Zero means no drawable, so the icon sits only above the text. For current NEWS,
            // newsBtn shows news_icon_h and, by returning here, stays unclickable.
            btn.setCompoundDrawablesWithIntrinsicBounds(0, btnDef
                    .getHighlightedImageId(), 0, 0);
            return;
        }

        btn.setCompoundDrawablesWithIntrinsicBounds(0, btnDef.getImageId(), 0,
                0);

        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stays visible while the next screen starts; onPostResume hides it when this
                // screen comes back.
                progressDialog.show();

                Intent myIntent = new Intent(btnDef.getStartIntent());
                activity.startActivity(myIntent);
            }
        });
    }

    public ProgressDialog getProgressDialog()
    {
        if (null == progressDialog)
            createProgressDialog();

        return this.progressDialog;
    }

    public void onPostResume()
    {
        if (null == progressDialog)
            createProgressDialog();

        // hide keeps the dialog for reuse on the next click, unlike dismiss in onDestroy.
        if (progressDialog.isShowing())
            progressDialog.hide();
    }

    public void onDestroy()
    {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void createProgressDialog()
    {
        this.progressDialog = new ProgressDialog(activity,
                R.style.ProgressDialog);
        this.progressDialog.setMessage("Working...");
        // Cancelable, so the back key can close the dialog.
        this.progressDialog.setCancelable(true);
    }

    public static enum MenuButton
    {
        SOUNDBOARD(R.id.sndsBtn, R.drawable.speaker_on, R.drawable.speaker_on_h,
                "com.elnetro.intents.ShowSoundboardView"), NEWS(R.id.newsBtn,
                R.drawable.news_icon, R.drawable.news_icon_h,
                "com.elnetro.intents.ShowNewsView"), FACEBOOK(R.id.fbBtn,
                R.drawable.facebook_icon, R.drawable.facebook_icon_h,
                "com.elnetro.intents.ShowFacebookView"), VIDS(R.id.vidsBtn,
                R.drawable.video_icon, R.drawable.video_icon_h,
                "com.elnetro.intents.ShowVideoFeedMenuView"), TWITTER(
                R.id.twitterBtn, R.drawable.twitter_icon,
                R.drawable.twitter_icon_h, "com.elnetro.intents.ShowTwitterView"), CAST(
                R.id.castBtn, R.drawable.cast_icon, R.drawable.cast_icon_h,
                "com.elnetro.intents.ShowCastView");

        private int btnId;
        private int imageId;
        private int highlightedImageId;
        private String startIntent;

        private MenuButton(int btnId, int imageId, int highlightedImageId,
                String startIntent)
        {
            this.btnId = btnId;
            this.imageId = imageId;
            this.highlightedImageId = highlightedImageId;
            this.startIntent = startIntent;
        }

        public int getButtonId()
        {
            return this.btnId;
        }

        public int getHighlightedImageId()
        {
            return this.highlightedImageId;
        }

        public int getImageId()
        {
            return this.imageId;
        }

        public String getStartIntent()
        {
            return this.startIntent;
        }
    }

}
