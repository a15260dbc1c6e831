/*
 * Checks navigation. Each nav button's intent resolves through the manifest to its page, and the
 * current page's own button starts nothing. The options menu differs between home and other pages,
 * and the about page shows its texts and one person row.
 */
package com.elnetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.widget.ImageView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

public class MenuTest extends AppTestCase {

    /**
     * Resolves the intent as Android would for a default launch, so an implicit intent is checked
     * against the manifest's filters; if nothing resolves, this line throws.
     */
    private static String resolvedPage(Activity activity, Intent intent) {
        return activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                .activityInfo.name;
    }

    @Test
    public void eachNavButtonStartsItsPageThroughTheManifest() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        int[] buttons = { R.id.newsBtn, R.id.vidsBtn, R.id.twitterBtn, R.id.sndsBtn, R.id.castBtn, R.id.fbBtn };
        // pages[i] is the page expected for buttons[i].
        Class<?>[] pages = { NewsActivity.class, VideoFeedMenuActivity.class, TwitterActivity.class,
                SoundboardActivity.class, CastActivity.class, FacebookActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only its own
            // button's intent.
            assertEquals(pages[i].getName(), resolvedPage(home, shadowOf(home).getNextStartedActivity()));
        }
    }

    @Test
    public void theCurrentPagesButtonDoesNothing() {
        NewsActivity news = Robolectric.setupActivity(NewsActivity.class);
        news.findViewById(R.id.newsBtn).performClick();
        // null means the click started no activity.
        assertNull(shadowOf(news).getNextStartedActivity());
    }

    private static List<String> optionTitles(RoboMenu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    @Test
    public void optionsMenuOffersHomeAwayFromHomeAndInfoEverywhere() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // The home page's menu has no Home entry, only Info.
        assertEquals(Arrays.asList("Info"), optionTitles(optionsMenu(home)));

        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        RoboMenu menu = optionsMenu(about);
        assertEquals(Arrays.asList("Home", "Info"), optionTitles(menu));
        about.onOptionsItemSelected(menu.getItem(0));
        // Home is checked by its explicit component name, while Info is checked by resolving its
        // intent.
        assertEquals(MainActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        about.onOptionsItemSelected(menu.getItem(1));
        assertEquals(AboutActivity.class.getName(), resolvedPage(about, shadowOf(about).getNextStartedActivity()));
    }

    @Test
    public void aboutShowsTheTextsAndOneRowPerPerson() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        // The texts are trimmed, so whitespace around them in the layout does not matter.
        assertEquals("HoN Media brings Heroes of Newerth player stats, sounds, news, videos, tweets and stream casts together in one place.",
                text(about, R.id.about_main_text).trim());
        assertEquals("Newerth (noun): the world in which the heroes fight.", text(about, R.id.about_dict_def).trim());
        assertEquals("Heroes of Newerth is a trademark of its owners. This app is not made by them.",
                text(about, R.id.about_copyright).trim());

        ViewGroup people = about.findViewById(R.id.about_people);
        // Exactly one person row, whose name, title and picture are checked below.
        assertEquals(1, people.getChildCount());
        ViewGroup person = (ViewGroup) people.getChildAt(0);
        assertEquals("Nova", text(person, R.id.about_item_name));
        assertEquals("Developer", text(person, R.id.about_item_title));
        assertEquals(R.drawable.pic_duo,
                shadowOf(((ImageView) person.findViewById(R.id.about_item_pic)).getDrawable()).getCreatedFromResId());
    }
}
