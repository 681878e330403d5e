/*
 * Parses a saved property-list file into a title, an optional background file name and a list of
 * button elements. Each parse also overwrites the static login page, forgot-password page and
 * wrong-credentials text, but only for the keys that plist carries. Values from earlier parses are
 * kept otherwise, so the last parsed plist holding a key sets it for the whole process.
 */
package com.quamelia.entity;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A screen read from a saved plist; the home plist also sets the login settings that WebViewActivity reads. */
public class Screen {

    /**
     * Shared by the whole process and empty until a plist holding the key is parsed.
     */
    private static String loginUrl = "";
    private static String forgotPasswordUrl = "";
    private static String incorrectText = "";

    private final String title;
    private final String background;
    private final List<ScreenElement> elements = new ArrayList<>();

    public Screen(File plist) throws Exception {
        // A root that is not a dictionary throws ClassCastException, which reaches the caller like
        // any parse error.
        NSDictionary dict = (NSDictionary) PropertyListParser.parse(plist);
        title = string(dict, "title", "");
        background = string(dict, "background", null);
        loginUrl = string(dict, "loginUrl", loginUrl);
        forgotPasswordUrl = string(dict, "forgotPasswordUrl", forgotPasswordUrl);
        incorrectText = string(dict, "incorrectText", incorrectText);
        // A missing elements key gives a screen with no buttons; an entry that is not a dictionary
        // throws.
        NSArray array = (NSArray) dict.objectForKey("elements");
        for (NSObject item : array == null ? new NSObject[0] : array.getArray()) {
            NSDictionary e = (NSDictionary) item;
            // A missing protected flag counts as false.
            NSNumber isProtected = (NSNumber) e.objectForKey("protected");
            elements.add(new ScreenElement(string(e, "title", ""), string(e, "type", ""), string(e, "typeExtra", ""),
                    isProtected != null && isProtected.boolValue(), string(e, "customProperty", null)));
        }
    }

    private static String string(NSDictionary dict, String key, String fallback) {
        NSObject value = dict.objectForKey(key);
        // Any present value, whatever its plist type, becomes text through toString; the fallback
        // covers only a missing key.
        return value == null ? fallback : value.toString();
    }

    public String getTitle() {
        return title;
    }

    public String getBackground() {
        return background;
    }

    public List<ScreenElement> getElements() {
        return elements;
    }

    public static String getLoginUrl() {
        return loginUrl;
    }

    public static String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }

    public static String getIncorrectText() {
        return incorrectText;
    }
}
