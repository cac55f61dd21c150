package com.teldavik.rw.tag;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.teldavik.rw.RwLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * App views and events for the analytics tracker. The tracker settings come from an XML resource
 * of named values (string, bool, integer), and the tracker is named by "ga_trackingId". Each hit is
 * an info log line naming the tracker, which reaches the analytics provider with the other log
 * lines. Hits before init, or with no tracker id, are dropped.
 */
public class RwTagManager {
    private static final String TAG = RwTagManager.class.getSimpleName();

    private static volatile String sTrackerId = null;

    public static synchronized void init(Context context, int xmlResId) {
        Map<String, String> settings = readSettings(context, xmlResId);
        sTrackerId = settings.get("ga_trackingId");
        if (sTrackerId == null) {
            RwLog.e(TAG, "no tracker id in analytics settings " + xmlResId);
        } else {
            RwLog.d(TAG, "tracker " + sTrackerId + " settings: " + settings);
        }
    }

    public static void trackAppView(String screenName) {
        hit("appview", screenName);
    }

    public static void trackEvent(String category, String action, String label) {
        hit("event", category + "/" + action + "/" + label);
    }

    private static void hit(String type, String value) {
        String tracker = sTrackerId;
        if (tracker == null) {
            RwLog.d(TAG, "no tracker, dropping " + type + " " + value);
            return;
        }
        RwLog.i(TAG, "tracker=" + tracker + " " + type + "=" + value);
    }

    private static Map<String, String> readSettings(Context context, int xmlResId) {
        Map<String, String> settings = new HashMap<String, String>();
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getXml(xmlResId);
            String name = null;
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    name = parser.getAttributeValue(null, "name");
                } else if (ev == XmlPullParser.TEXT && name != null) {
                    settings.put(name, parser.getText().trim());
                } else if (ev == XmlPullParser.END_TAG) {
                    name = null;
                }
            }
        } catch (Resources.NotFoundException | XmlPullParserException | IOException e) {
            RwLog.e(TAG, "unable to read analytics settings " + xmlResId, e);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        return settings;
    }
}
