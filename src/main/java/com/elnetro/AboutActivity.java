/*
 * Builds an about screen from bundled resources. parseAboutXml reads person entries from an XML
 * resource into aboutAttrs, then initAboutList inflates one row per entry into the people
 * container. Three raw text resources are also rendered as HTML into fixed text views. All of this
 * happens once in onCreate, and the parse must finish first because the list reads only what the
 * parse stored. Read and parse failures are logged and leave blank text or a shorter list, and the
 * screen still opens.
 */
package com.elnetro;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.elnetro.component.MainMenu;
import com.elnetro.component.MyActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Displays the "about" screen.
 */
public class AboutActivity extends MyActivity
{
    public static final String START_INTENT = "com.elnetro.intents.ShowAboutView";

    /**
     * Holds one map per person tag, in document order. The keys are the about_item_* strings that
     * initAboutList reads back.
     */
    private List<Map<String, String>> aboutAttrs = new ArrayList<Map<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Window features are accepted only before content is added, so this call precedes
    	// super.onCreate.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Starts the list empty so the parse below is the only source of rows.
        aboutAttrs.clear();
        // The parse must run before initAboutList, which only iterates what it stored.
        parseAboutXml();
        initAboutList();

        String aboutText = readTextResource(R.raw.text_about);
        String dictDef = readTextResource(R.raw.text_about_dict);
        String copyright = readTextResource(R.raw.text_copyright);

        TextView aboutView = (TextView) findViewById(R.id.about_main_text);
        TextView dictView = (TextView) findViewById(R.id.about_dict_def);
        TextView copyView = (TextView) findViewById(R.id.about_copyright);

        aboutView.setText(Html.fromHtml(aboutText));
        dictView.setText(Html.fromHtml(dictDef));
        copyView.setText(Html.fromHtml(copyright));
    }

    private void initAboutList()
    {
        ViewGroup peopleView = (ViewGroup) findViewById(R.id.about_people);

        for (Map<String, String> entry : aboutAttrs)
        {
            String name = entry.get("about_item_name");
            String title = entry.get("about_item_title");
            String picIdStr = entry.get("about_item_pic");

            // The row is inflated without a parent so addView below can attach it with table
            // layout params. One row is added per entry, so an empty list leaves the container
            // empty.
            ViewGroup aboutItem = (ViewGroup) getLayoutInflater().inflate(R.layout.about_item, null, false);
            TextView nameView = (TextView) aboutItem.findViewById(R.id.about_item_name);
            TextView titleView = (TextView) aboutItem.findViewById(R.id.about_item_title);
            ImageView picView = (ImageView) aboutItem.findViewById(R.id.about_item_pic);

            // Looks up the drawable by the name in the pic attribute, so pic="foo" resolves to the
            // drawable named foo. An unknown name yields 0.
            int picId = getResources().getIdentifier(picIdStr, "drawable", getPackageName());

            nameView.setText(name);
            titleView.setText(title);
            picView.setImageResource(picId);

            peopleView.addView(aboutItem, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    private String readTextResource(int resourceId)
    {
        String s;
        try
        {
            InputStream in_s = getResources().openRawResource(resourceId);
            // Sizes the buffer from available() and reads once, then decodes the bytes with the
            // platform default charset.
            byte[] b = new byte[in_s.available()];
            in_s.read(b);
            in_s.close();
            s = new String(b);
        }
        catch (Exception e)
        {
            // Any failure logs the resource id and yields an empty string, so the caller shows
            // blank text instead of failing.
            Log.e("HoN", "While reading string resource " + resourceId, e);
            s = "";
        }
        return s;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.about;
    }

    @Override
    protected MainMenu.MenuButton getCurrentPage()
    {
        // No MainMenu.MenuButton is tied to this screen.
        return null;
    }

    private void parseAboutXml()
    {
        XmlResourceParser peopleXmlParser = getResources().getXml(R.xml.about_info);

        try
        {
            // Advances past the start-of-document event so the loop begins at the first real
            // event.
            peopleXmlParser.next();
            int eventType = peopleXmlParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        String name = peopleXmlParser.getName();

                        // Only person start tags produce entries, and all other tags and events
                        // are skipped. An absent attribute is stored as null.
                        if (name.equals("person"))
                        {
                            Map<String, String> map = new HashMap<String, String>();
                            String personName = peopleXmlParser.getAttributeValue(null, "name");
                            String personTitle = peopleXmlParser.getAttributeValue(null, "title");
                            String personPicId = peopleXmlParser.getAttributeValue(null, "pic");
                            map.put("about_item_name", personName);
                            map.put("about_item_title", personTitle);
                            map.put("about_item_pic", personPicId);
                            aboutAttrs.add(map);
                        }
                        break;
                }

                eventType = peopleXmlParser.next();
            }
        }
        catch (XmlPullParserException e)
        {
            // On a parse or read error, the entries gathered so far stay in aboutAttrs.
            Log.e("HoN", "While parsing R.xml.about_info", e);
        }
        catch (IOException e)
        {
            Log.e("HoN", "While parsing R.xml.about_info", e);
        }
        // Reached after a normal end or after either catch, and releases the parser.
        peopleXmlParser.close();
    }
}
