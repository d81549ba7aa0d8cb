/*
 * Turns an XMLTV stream into a flat list of programmes in document order, one for each programme
 * element, each holding its channel id, start, stop and first title.
 */
package epg;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** A programme of an XMLTV guide. */
public class Programme {

    public String channelId, title;
    public Date start, end;

    /** Reads every programme of an XMLTV guide. A time without a zone is UTC, as XMLTV says. */
    public static ArrayList<Programme> parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        ArrayList<Programme> programmes = new ArrayList<>();
        Programme programme = null;
        // Only start tags matter; a title goes to the most recent programme, and only the first
        // title is kept, so any later title of the same programme is skipped.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            if (parser.getName().equals("programme")) {
                programme = new Programme();
                programme.channelId = parser.getAttributeValue(null, "channel");
                // If a start or stop attribute is missing, parseTime throws on the null value and
                // the whole parse fails.
                programme.start = parseTime(parser.getAttributeValue(null, "start"));
                programme.end = parseTime(parser.getAttributeValue(null, "stop"));
                programmes.add(programme);
            } else if (parser.getName().equals("title") && programme != null && programme.title == null) {
                programme.title = parser.nextText();
            }
        }
        return programmes;
    }

    private static Date parseTime(String time) throws ParseException {
        time = time.trim();
        // Times use the pattern yyyyMMddHHmmss with an optional zone. A 14-character time gets "
        // +0000" appended and parses as UTC, and a time with a space and zone, such as " +0200",
        // parses as given. A new format on each call keeps parse free of shared formatter state.
        return new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).parse(time.length() == 14 ? time + " +0000" : time);
    }
}
