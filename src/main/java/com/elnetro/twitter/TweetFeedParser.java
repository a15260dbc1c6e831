/*
 * Turns an RSS document into Tweet objects: the DOM parser reads the whole stream, each item
 * element is scanned for its description, pubDate and guid children, and those values fill a
 * TYTTweet. NodeType maps a child element to one of those three fields by its local name and
 * namespace prefix. Items whose date cannot be parsed are dropped; the rest are returned in
 * document order. TYTTweet implements the twitter4j Tweet interface so these items can be handled
 * alongside search results, but only id, sender, text and creation time carry data.
 */
package com.elnetro.twitter;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import twitter4j.Annotations;
import twitter4j.GeoLocation;
import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Place;
import twitter4j.Tweet;
import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

public class TweetFeedParser {
    /**
     * Matches RSS-style dates made of a weekday abbreviation, day, month abbreviation, year, time
     * and numeric zone offset; the US locale keeps English day and month names parsing on devices
     * set to other languages.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    /**
     * Each constant names the child element it handles; an empty prefix means the element must
     * have no namespace prefix.
     */
    private static enum NodeType {
        TEXT("", "description"),
        PUB_DATE("", "pubDate"),
        GUID("", "guid");

        private String prefix;
        private String nodeName;

        private NodeType(String prefix, String nodeName) {
            this.prefix = prefix;
            this.nodeName = nodeName;
        }

        /**
         * Returns the first constant whose name and prefix match the node, or null; text and
         * whitespace nodes have no local name and never match, and <pubDate> matches PUB_DATE
         * while a prefixed <x:pubDate> does not.
         */
        public static NodeType matchNode(Node node) {
            for (NodeType nt : NodeType.values()) {
                String prefix = node.getPrefix() == null ? "" : node.getPrefix();

                if (nt.nodeName.equals(node.getLocalName()) && nt.prefix.equals(prefix)) {
                    return nt;
                }
            }
            return null;
        }
    }

    private final DocumentBuilder docBuilder;

    public TweetFeedParser() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Required for getLocalName to return element names; without namespace awareness it
            // returns null and matchNode would match nothing.
            dbf.setNamespaceAware(true);
            // Reject DOCTYPE declarations where the parser supports it
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            // Entity references are kept as unexpanded nodes in the tree instead of being replaced
            // by their content.
            dbf.setExpandEntityReferences(false);
            docBuilder = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            // The parser cannot work without a builder, so construction fails with an unchecked
            // exception.
            throw new IllegalStateException("While creating FeedParser", ex);
        }
    }

    /**
     * Returns the tweets for every item parseItemNode accepts, in document order; a read or parse
     * failure happens inside docBuilder.parse before any item is handled, so it is logged and an
     * empty list comes back.
     */
    public List<Tweet> parse(InputStream in) {
        List<Tweet> itemList = new ArrayList<Tweet>();
        try {
            Document doc = docBuilder.parse(in);
            // Finds item elements at any depth, not only direct children of the channel element.
            NodeList items = doc.getElementsByTagName("item");

            for (int i = 0; i < items.getLength(); i++) {
                Node node = items.item(i);
                Tweet tweet = parseItemNode(node);
                if (tweet != null) {
                    itemList.add(tweet);
                }
            }
        } catch (SAXException e) {
            Log.e("TYT", "While parsing TYT tweets feed", e);
        } catch (IOException e) {
            Log.e("TYT", "While parsing TYT tweets feed", e);
        }
        return itemList;
    }

    private Tweet parseItemNode(Node itemNode) {
        // Every item gets the same fixed sender name, whatever the feed contains.
        TYTTweet tweet = new TYTTweet();
        tweet.setFromUser("HeroesOfNewerth");

        NodeList itemNodes = itemNode.getChildNodes();
        // Cleared only by a bad date; a missing child simply leaves its field at the default (null
        // text or date, id 0).
        boolean allIsGood = true;

        for ( int i = 0; i < itemNodes.getLength(); i++) {
            Node node = itemNodes.item(i);
            NodeType nodeType = NodeType.matchNode(node);

            if (nodeType == null) { 
                continue;
            }

            switch (nodeType) {
                case TEXT: 
                    tweet.setText(node.getTextContent());
                    break;
                case PUB_DATE: 
                    String textContent = null;
                    try {
                        textContent = node.getTextContent();
                        tweet.setCreatedAt(DATE_FORMAT.parse(textContent));
                    } catch (ParseException ex) {
                        allIsGood = false;
                        Log.e("TYT", "Received bad date from TYT news feed: " + textContent, ex);
                    }
                    break;
                case GUID:
                    String fullGuid = node.getTextContent();
                    try {
                        // Takes the digits after the last slash, so a guid ending in /12345 gives
                        // id 12345; with no slash lastIndexOf returns -1 and the whole string is
                        // parsed, and a bad guid is only logged, keeping the tweet with id 0.
                        tweet.setId(Long.parseLong(fullGuid.substring(fullGuid.lastIndexOf('/') + 1)));
                    } catch (Exception ex) {
                        Log.e("TYT", "Received bad guid from TYT twitter feed: " + fullGuid, ex);
                    }
                    break;
            }
        }
        return allIsGood ? tweet : null;
    }

    /**
     * Minimal Tweet holding only the four values the feed supplies; every other getter returns
     * null or 0, and compareTo treats all tweets as equal.
     */
    public static class TYTTweet implements Tweet {
        private static final long serialVersionUID = 1L;

        private long id;
        private String user;
        private String text;
        private Date createdAt;

        @Override
        public int compareTo(Object another) {
            return 0;
        }
        @Override
        public Annotations getAnnotations() {
            return null;
        }
        @Override
        public Date getCreatedAt() {
            return createdAt;
        }
        @Override
        public String getFromUser() {
            return user;
        }
        @Override
        public long getFromUserId() {
            return 0;
        }
        @Override
        public GeoLocation getGeoLocation() {
            return null;
        }
        @Override
        public long getId() {
            return id;
        }
        @Override
        public String getIsoLanguageCode() {
            return null;
        }
        @Override
        public String getLocation() {
            return null;
        }
        @Override
        public Place getPlace() {
            return null;
        }
        @Override
        public String getProfileImageUrl() {
            return null;
        }
        @Override
        public String getSource() {
            return null;
        }
        @Override
        public String getText() {
            return text;
        }
        @Override
        public String getToUser() {
            return null;
        }
        @Override
        public long getToUserId() {
            return 0;
        }
        @Override
        public HashtagEntity[] getHashtagEntities() {
            return null;
        }
        @Override
        public MediaEntity[] getMediaEntities() {
            return null;
        }
        @Override
        public URLEntity[] getURLEntities() {
            return null;
        }
        @Override
        public UserMentionEntity[] getUserMentionEntities() {
            return null;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setFromUser(String user) {
            this.user = user;
        }

        public void setCreatedAt(Date createdAt) {
            this.createdAt = createdAt;
        }

        public void setText(String text) {
            this.text = text;
        }


    }
}
