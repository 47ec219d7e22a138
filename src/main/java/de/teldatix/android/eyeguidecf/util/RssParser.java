/*
 * Reads an RSS feed from a stream with an XmlPullParser and turns each item element of the channel
 * into an RssItem. parse positions the parser on the channel element, and readChannel hands each
 * item to readItem. Every other element is skipped by depth counting in skipTag. readItem collects
 * the text fields, picks an image URL, and rewrites link pseudo-tags in the encoded content into
 * anchors.
 */
package de.teldatix.android.eyeguidecf.util;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RssParser {
    private static final String NAMESPACE = null;

    /**
     * Drops items whose publication date lies after the moment parsing started. Items without a
     * date, or whose date parses to null, are kept.
     */
    private List<RssItem> readChannel(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<RssItem> items = new ArrayList<>();
        long timestamp = new Date().getTime();
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "channel");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("item")) {
                RssItem item = readItem(parser);
                if (item != null) {
                    if ((item.getPubDate() == null) || (item.getPubDate().getTime() <= timestamp)) {
                        items.add(item);
                    }
                }
            } else {
                skipTag(parser);
            }
        }
        return items;
    }

    /**
     * For an element with text, reads the text and advances to the next tag. For an empty element,
     * next() is already the end tag and "" is returned. Either way the parser ends on the end tag
     * that readElementText then requires.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Must be called on a start tag, and returns positioned on its matching end tag. For example,
     * with <a><b/></a> the depth goes 1, then 2 at b's start, 1 at b's end, and 0 at a's end.
     */
    private void skipTag(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * The first nextTag moves to the root element, and the second moves to its first child, which
     * readChannel requires to be channel or it throws. The encoding is left null for the parser to
     * detect, and the stream is closed even on failure.
     */
    public List<RssItem> parse(InputStream in) throws IOException, XmlPullParserException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            parser.nextTag();
            return readChannel(parser);
        } finally {
            in.close();
        }
    }


    private RssItem readItem(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, "item");
        String title = null;
        String description = null;
        String link = null;
        String content = null;
        String pubDate = null;
        String guid = null;
        String imageUrl = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("title")) {
                title = readElementText(parser, name);
            } else if (name.equals("description")) {
                description = readElementText(parser, name);
            } else if (name.equals("link")) {
                link = readElementText(parser, name);
            } else if (name.equals("content:encoded")) {
                String encodedContent = readElementText(parser, name);
                // The image from content:encoded is used only when none was found yet. An
                // enclosure url always overwrites it, so an enclosure with a url wins whichever
                // order the elements come in.
                if (imageUrl == null)
                    imageUrl = extractImageUrl(encodedContent.trim());
                content = fixHtmlLinks(encodedContent);
            } else if (name.equals("pubDate")) {
                pubDate = readElementText(parser, name);
            } else if (name.equals("guid")) {
                guid = readElementText(parser, name);
            } else if (name.equals("enclosure")) {
                String url = parser.getAttributeValue(null, "url");
                if (url != null) {
                    imageUrl = url;
                }
                skipTag(parser);
            } else {
                skipTag(parser);
            }
        }
        // The description is searched for an image only when there is no image yet and no content.
        if (imageUrl == null && TextUtils.isEmpty(content) && !TextUtils.isEmpty(description)) {
            imageUrl = extractImageUrl(description.trim());
        }
        return new RssItem(title, description, link, content, pubDate, guid, imageUrl);
    }

    /**
     * Turns link pseudo-tags into anchors. First a fixed attribute text is removed. Then a quote
     * is inserted before the > that closes each <link tag, and finally "<link " and "</link>" are
     * replaced. For example, <link page.html>Text</link> becomes <link page.html">Text</link> and
     * then <a href="page.html">Text</a>.
     */
    private String fixHtmlLinks(String html) {
        html = html.replaceAll(" - external-link-new-window \"Opens external link in new window\"", "");
        int idx = html.indexOf("<link"), idx2;
        String pre, post;
        while (idx > -1) {
            idx += 3;
            if ((idx2 = html.indexOf(">", idx)) > -1) {
                pre = html.substring(0, idx2);
                post = html.substring(idx2, html.length());
                html = pre + "\"" + post;
            }
            // Searching from idx, which already lies past the current tag's start, keeps the same
            // tag from being found again. "</link>" never matches the search string because of its
            // slash.
            idx = html.indexOf("<link", idx);
        }
        return html.replaceAll("<link ", "<a href=\"").replaceAll("</link>", "</a>");

    }

    /**
     * Parses the fragment as XML and returns the src of the first img element. Parse errors are
     * ignored, so malformed HTML gives null unless an img was reached before the error.
     */
    private String extractImageUrl(String content) {
        String imageUrl = null;
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(content));
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("img")) {
                    imageUrl = parser.getAttributeValue(null, "src");
                    break;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            //ignore
        }
        return imageUrl;
    }

    private String readElementText(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NAMESPACE, name);
        String text = readText(parser);
        parser.require(XmlPullParser.END_TAG, NAMESPACE, name);
        return text;
    }

    /**
     * Immutable item. The title, description, link and content getters return "" for missing text,
     * and createdAt records the time of construction.
     */
    public static class RssItem {

        private final String guid;
        private final String imageUrl;
        private final Date createdAt;
        private final String title;
        private final String description;
        private final String link;
        private final String content;
        private final String pubDate;

        public RssItem(String title, String text, String link, String content, String pubDate,
                       String guid, String imageUrl) {
            this.title = title;
            this.description = text;
            this.link = link;
            this.content = content;
            this.pubDate = pubDate;
            this.guid = guid;
            this.createdAt = new Date();
            this.imageUrl = imageUrl;
        }

        public String getContent() {
            return (content == null) ? "" : content;
        }

        public String getDescription() {
            return (description == null) ? "" : description;
        }

        /**
         * Falls back to the link when no guid was given; returns null only if both are missing.
         */
        public String getGuid() {
            return (guid == null && link != null) ? link : guid;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getLink() {
            return (link == null) ? "" : link;
        }

        /**
         * The date string is parsed again on every call.
         */
        public Date getPubDate() {
            if ((pubDate == null) || pubDate.isEmpty()) {
                return null;
            }
            return CommonUtils.parseAnyDate(pubDate);
        }

        public Date getCreatedAt() {
            return createdAt;
        }

        public String getTitle() {
            return (title == null) ? "" : title;
        }

        /**
         * Strips HTML markup from the trimmed title, using the flag-taking Html.fromHtml overload
         * on Android N and later, and removes any leftover "&shy" sequences.
         */
        public String getPlainTitle() {
            String txt = getTitle().trim();
            txt = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ? Html.fromHtml(txt, Html.FROM_HTML_MODE_LEGACY).toString()
                : Html.fromHtml(txt).toString())
                    .replace("&shy", "");
            return txt;
        }
    }
}
