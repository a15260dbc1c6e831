/*
 * Builds a grid of sound buttons from an XML list of clips and plays the matching raw audio
 * resource when a button is tapped. parseSoundboardXml fills clipAttrs with one id and description
 * map per clip. A SimpleAdapter binds those maps to grid cells through SoundboardViewBinder, which
 * also colours each cell. A click reads the id text back out of the cell and resolves it to a raw
 * resource for playAudio. One MediaPlayer is held at a time and is released before each new clip
 * and when the activity pauses or is destroyed.
 */
package com.elnetro;

import android.content.res.AssetFileDescriptor;
import android.content.res.XmlResourceParser;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elnetro.component.MainMenu;
import com.elnetro.component.MyActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoundboardActivity extends MyActivity implements AdapterView.OnItemClickListener {
    public static final String START_INTENT = "com.elnetro.intents.ShowSoundboardView";

    private MediaPlayer mediaplayer = null;

    /**
     * One map per clip element, keyed by snd_id and snd_desc; the adapter's from-keys must use
     * these same names.
     */
    private List<Map<String,String>> clipAttrs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must be called before super.onCreate(savedInstanceState).
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // Parse only while the list is empty, so clip entries are not appended a second time.
        if(clipAttrs.isEmpty()) {
            parseSoundboardXml();
        }

        getResources().getDrawable(R.drawable.button_white).setAlpha(220);
        getResources().getDrawable(R.drawable.button_blue).setAlpha(220);
        getResources().getDrawable(R.drawable.button_red).setAlpha(220);

        GridView grid = (GridView) findViewById(R.id.soundboard_grid);
        grid.setOnItemClickListener(this);

        SimpleAdapter adapter = new SimpleAdapter(this,
                clipAttrs, R.layout.soundboard_item,
                new String[]{"snd_id", "snd_desc"},
                new int[] {R.id.snd_id, R.id.snd_description});

        adapter.setViewBinder(new SoundboardViewBinder());

        grid.setAdapter(adapter);
    }

    @Override
    protected MainMenu.MenuButton getCurrentPage() {
        return MainMenu.MenuButton.SOUNDBOARD;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.soundboard;
    }

    /**
     * Callback method to be invoked when an item in this AdapterView has been clicked.
     * <p/>
     * Implementers can call getItemAtPosition(position) if they need to access the
     * data associated with the selected item.
     *
     * @param parent   The AdapterView where the click happened.
     * @param v        The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        TextView idView = (TextView) v.findViewById(R.id.snd_id);

        String sndIdStr = idView.getText().toString();
        int sndId = getResources().getIdentifier(sndIdStr, "raw", getPackageName());

        // getIdentifier returns 0 when no raw resource has that name, so a clip id in the XML with
        // no matching audio file only logs an error.
        if(0 == sndId) {
            Log.e("HON", "Unable to locate resource identifier for [" + sndIdStr + "]");
        } else {
            playAudio(sndId);
        }
    }

    private void parseSoundboardXml() {
        XmlResourceParser sndLstParser = getResources().getXml(R.xml.soundboard_config);
        try {
            // The parser starts at START_DOCUMENT; after this call getEventType reports the first
            // event past the document start.
            sndLstParser.next(); // skip START_DOCUMENT
            int eventType = sndLstParser.getEventType();

            while (eventType != XmlResourceParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        // match the CLIP element
                        if(sndLstParser.getName().equals("clip")) {
                            Map<String,String> map = new HashMap<>();
                            // A missing id or desc attribute comes back as null and is stored as
                            // null in the map.
                            String sndId = sndLstParser.getAttributeValue(null, "id");
                            String sndDesc = sndLstParser.getAttributeValue(null, "desc");

                            map.put("snd_id", sndId);
                            map.put("snd_desc", sndDesc);

                            clipAttrs.add(map);
                        }

                        break;
                    }
                }

                // Only start tags are inspected; end tags, text and every other event just advance
                // the parser.
                eventType = sndLstParser.next();
            }
        } catch (XmlPullParserException e)  { Log.e("HON","While parsing R.xml.soundboard", e);
        } catch (IOException e)             { Log.e("HON","While parsing R.xml.soundboard", e); }
        // Reached after success and after a logged parse error alike, since neither catch
        // rethrows; on error clipAttrs keeps the clips read before the failure.
        sndLstParser.close();
    }

    private void playAudio(int audioResource) {
        // The previous player is released first, so two clips never play over each other.
        killMediaPlayer();
        mediaplayer = new MediaPlayer();

        Log.v("HON", String.format("Playing audio resource Id=[%s] name=[%s]",
                audioResource, getResources().getResourceName(audioResource)));

        // Raw resources sit inside the package file, so the player gets the descriptor plus the
        // clip's start offset and length rather than a whole file.
        AssetFileDescriptor afd = getResources().openRawResourceFd(audioResource);

        try {
            mediaplayer.setDataSource(
                    afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor may be closed once setDataSource has returned; the player no longer
            // needs the caller's copy.
            afd.close();
            // prepare is synchronous, so the clip is readied on the calling thread before start
            // plays it.
            mediaplayer.prepare();
            mediaplayer.start();
        } catch (IOException e) {
            Log.e("HON", "Error opening audio resource", e);
        }
    }

    private void killMediaPlayer() {
        if (mediaplayer != null) {
            mediaplayer.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        killMediaPlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing here stops playback as soon as the activity leaves the foreground.
        killMediaPlayer();
    }

    private static class SoundboardViewBinder implements SimpleAdapter.ViewBinder {

        /**
         * column counts cells within a three-wide row; counter picks the colour and ends each row
         * one step past where that row started.
         */
        private int column = 0;
        private int counter = 0;
        private int[] backgrounds;

        SoundboardViewBinder() {
            backgrounds = new int[]{R.drawable.button_blue, R.drawable.button_red, R.drawable.button_white};
        }

        /**
         * Binds the specified data to the specified view.
         * <p/>
         * When binding is handled by this ViewBinder, this method must return true.
         * If this method returns false, SimpleAdapter will attempts to handle
         * the binding on its own.
         *
         * @param view               the view to bind the data to
         * @param data               the data to bind to the view
         * @param textRepresentation a safe String representation of the supplied data:
         *                           it is either the result of data.toString() or an empty String but it
         *                           is never null
         * @return true if the data was bound to the view, false otherwise
         */
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            boolean handled = false;

            switch(view.getId()) {
                case R.id.snd_description:
                    ((TextView)view).setText(textRepresentation);
                    handled = true;
                break;

                case R.id.snd_id:
                    ((TextView)view).setText(textRepresentation);

                    // getParent gets the LinearLayout
                    View parentLl = ((View) view.getParent());
                    // Called once for each bound id view, so the colour sequence follows the order
                    // of bind calls, not the item position.
                    parentLl.setBackgroundResource(getThisBackground());

                    handled = true;
                break;
            }

            return handled;
        }

        private int getThisBackground() {
            // Trace from zero: counter runs 0, 1, 2, giving blue, red, white. The third cell
            // resets column and drops counter to 1, so the next row runs red, white, blue, then
            // white, blue, red, each row shifted by one colour.
            int background = backgrounds[counter % 3];
            column++;

            if(column == 3) {
                column = 0;
                counter--;
            } else {
                counter++;
            }

            return background;
        }

    }
}
