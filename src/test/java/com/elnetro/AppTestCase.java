/*
 * Base class for the Robolectric tests: before each test it calls StandIn.start, creates the
 * HoNCacheService, and registers it so any page's bindService receives its binder. Static helpers
 * let tests pump the main looper, poll for background results, retry the service's first-run
 * timeout, count provider rows, and read views and option menus.
 */
package com.elnetro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elnetro.exceptions.HoNTimeoutException;
import com.elnetro.service.HoNCacheService;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import standin.StandIn;

/**
 * Runs the app as Android would: the stand-in servers are up and the cache service that the pages
 * bind is created, which Robolectric leaves to the host.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected HoNCacheService cacheService;

    @Before
    public void startHost() throws Exception {
        StandIn.start();
        // Created before binding, because bindCache needs its onBind result.
        cacheService = Robolectric.setupService(HoNCacheService.class);
        bindCache(cacheService);
    }

    /** Pages that bind the cache service from now on are given service. */
    static void bindCache(HoNCacheService service) {
        Application app = RuntimeEnvironment.getApplication();
        // From now on Robolectric returns this binder for any bind to the HoNCacheService
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HoNCacheService.class), service.onBind(null));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work and what it posts to the main thread run until done holds. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s, idling the main looper on each pass so that
        // results posted there are applied; on timeout the final assert reports what.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** The service's getters wait about 2.5 s for a first run; a slow machine may need longer. */
    static <T> T afterFirstRun(Callable<T> getter) throws Exception {
        // Makes up to four calls; the fourth HoNTimeoutException is rethrown, and any other
        // exception propagates at once.
        for (int tries = 1; ; tries++) {
            try {
                return getter.call();
            } catch (HoNTimeoutException slow) {
                if (tries == 4)
                    throw slow;
            }
        }
    }

    /** The number of the provider's rows under uri that match selection. */
    static int count(Uri uri, String selection, String... args) {
        // A null projection reads all columns; only the row count is used, and the cursor is
        // closed afterwards.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static RoboMenu optionsMenu(Activity page) {
        // The page fills a fresh menu through onCreateOptionsMenu; nothing is shown on screen.
        RoboMenu menu = new RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        return menu;
    }
}
