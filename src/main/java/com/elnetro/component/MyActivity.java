/*
 * Base for the app's non-list screens. onCreate inflates the subclass layout, binds the cache
 * service and builds the MainMenu for getCurrentPage. The options menu is assembled from three
 * flags set by subclass setters. Its items route to refresh, the about screen, home or video
 * preferences; the preferences result returns through onActivityResult to the onVidOptionsChanged
 * hook. Resume and pause register and remove this instance's random id with MyActivityMonitor, and
 * they show or dismiss the menu's progress dialog.
 */
package com.elnetro.component;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import com.elnetro.MainActivity;
import com.elnetro.R;
import com.elnetro.VideoPreferencesActivity;
import com.elnetro.service.HoNCacheService;

public abstract class MyActivity extends Activity
{

    /**
     * All items use order 0, so they appear in the order they are added in onCreateOptionsMenu.
     */
    private static final int MENU_ITEM_HOME = Menu.FIRST;
    private static final int MENU_ITEM_REFRESH = Menu.FIRST + 1;
    private static final int MENU_ITEM_INFO = Menu.FIRST + 2;
    private static final int MENU_ITEM_VID_OPTIONS = Menu.FIRST + 3;

    /**
     * Random per-instance key under which MyActivityMonitor records this screen as active.
     */
    private final double activityId = Math.random();

    private HoNCacheService cacheService;
    private MainMenu menu;

    private ServiceConnection serviceConn = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Arrives asynchronously after bindService, replacing the static instance used as a
            // fallback.
            cacheService = ((HoNCacheService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheService = null;
        }
    };

    private boolean isCacheServiceBound = false;
    private boolean refreshable = false;
    private boolean disableHomeOption = false;
    private boolean enableVidOptions = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(this.getLayoutId());

        doBindCacheService();
        // Menu buttons need the layout's views, so this comes after setContentView.
        if (this.menu == null)
        {
            this.menu = new MainMenu(this, this.getCurrentPage());
            this.menu.configureMenuButtons();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // The flags are read when the menu is built, so subclasses set them before it is first
        // created.
        if (!disableHomeOption)
            menu.add(0, MENU_ITEM_HOME, 0, "Home").setIcon(
                    R.drawable.home_icon);
        menu.add(0, MENU_ITEM_INFO, 0, this.getString(R.string.option_info))
                .setIcon(R.drawable.info_icon);
        if (enableVidOptions)
            menu.add(0, MENU_ITEM_VID_OPTIONS, 0, "Video Options").setIcon(
                    R.drawable.video_icon);
        if (refreshable)
            menu.add(0, MENU_ITEM_REFRESH, 0, "Refresh").setIcon(
                    R.drawable.refresh_icon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case MENU_ITEM_REFRESH:
            doRefresh();
            break;
        case MENU_ITEM_INFO:
            doInfo();
            break;
        case MENU_ITEM_HOME:
            goHome();
            break;
        case MENU_ITEM_VID_OPTIONS:
            doVidOptions();
            break;
        }
        return false;
    }

    private void doVidOptions()
    {
        Intent i = new Intent(this, VideoPreferencesActivity.class);
        // Request code 100 is matched in onActivityResult to call onVidOptionsChanged.
        startActivityForResult(i, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
        case 100:
            onVidOptionsChanged(resultCode, data);
            break;
        }
    }

    /**
     * Empty hook for subclasses to react to the preferences screen's result code and data.
     */
    protected void onVidOptionsChanged(int resultCode, Intent data)
    {

    }

    private void doInfo()
    {
        Intent intent = new Intent("com.elnetro.intents.ShowAboutView");
        startActivity(intent);
    }

    private void goHome()
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /*
     * ********************************************************************
     * ********************** CLIENT LIBRARY FUNCTIONS ********************
     * ********************************************************************
     */

    protected abstract int getLayoutId();

    /**
     * Picks which MainMenu button is highlighted and left inactive on this screen.
     */
    protected abstract MainMenu.MenuButton getCurrentPage();

    /**
     * Specifies whether the refresh button is shown on the menu for a list page
     */
    protected void setRefreshable(boolean refreshable)
    {
        this.refreshable = refreshable;
    }

    /**
     * Disable Home option.
     */
    protected void setHomeOptionDisabled(boolean disabled)
    {
        this.disableHomeOption = disabled;
    }

    protected void setVidOptionsMenuEnabled(boolean enabled)
    {
        this.enableVidOptions = enabled;
    }

    /**
     * Reached only from the Refresh item, which appears only after setRefreshable(true);
     * subclasses that enable it override this.
     */
    protected void doRefresh()
    {
        throw new UnsupportedOperationException(
                "doRefresh() has not been implemented by this class.");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        doUnbindCacheService();
        // Dismisses the progress dialog if one was created.
        this.menu.onDestroy();
    }

    protected void doBindCacheService()
    {
        bindService(new Intent(this, HoNCacheService.class), serviceConn,
                Context.BIND_AUTO_CREATE);
        // bindService returns before the connection callback runs, so the static instance fills
        // cacheService meanwhile.
        if (this.cacheService == null)
            this.cacheService = HoNCacheService.INSTANCE;
        // Lets doUnbindCacheService unbind only once per bind.
        isCacheServiceBound = true;
    }

    protected void doUnbindCacheService()
    {
        if (isCacheServiceBound)
        {
            unbindService(serviceConn);
            isCacheServiceBound = false;
        }
    }

    protected HoNCacheService getTYTCache()
    {
        // May be null after onServiceDisconnected.
        return this.cacheService;
    }

    /**
     * @return the main menu displayed by this activity.
     */
    protected MainMenu getMainMenu()
    {
        // Null until onCreate builds it.
        return this.menu;
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        menu.onPostResume();

        // Added on every resume and removed once per pause by onPause, keeping the monitor's
        // entries balanced.
        MyActivityMonitor.getInstance().markActive(this.activityId);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // getProgressDialog creates the dialog if absent, so this call has a dialog to dismiss.
        menu.getProgressDialog().dismiss();

        MyActivityMonitor.getInstance().deactivate(this.activityId);
    }

}
