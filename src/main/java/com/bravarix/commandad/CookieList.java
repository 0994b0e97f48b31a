/*
 * Converts between a cookie-list string and a JSONObject. The string holds name=value pairs
 * separated by ';'. Names and values are unescaped with org.json's Cookie when read and escaped
 * when written.
 */
package com.bravarix.commandad;

import java.util.Iterator;

import org.json.Cookie;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CookieList {
    public static JSONObject toJSONObject(String string) throws JSONException {
        JSONObject jo = new JSONObject();
        JSONTokener tokener = new JSONTokener(string);
        while (tokener.more()) {
            // Example: a=1;b=2 gives {a:1, b:2}. Each pass reads a name up to '=', requires the
            // '=', reads the value up to ';', then skips that separator.
            String name = Cookie.unescape(tokener.nextTo('='));
            tokener.next('=');
            jo.put(name, Cookie.unescape(tokener.nextTo(';')));
            tokener.next();
        }
        return jo;
    }
    public static String toString(JSONObject jo) throws JSONException {
        boolean hasEntry = false;
        Iterator keys = jo.keys();
        String string;
        StringBuffer sb = new StringBuffer();
        while (keys.hasNext()) {
            string = keys.next().toString();
            // Keys with null values are skipped, and ';' is written only between kept entries, so
            // there is never a leading or trailing separator.
            if (!jo.isNull(string)) {
                if (hasEntry) {
                    sb.append(';');
                }
                sb.append(Cookie.escape(string));
                sb.append("=");
                sb.append(Cookie.escape(jo.getString(string)));
                hasEntry = true;
            }
        }
        return sb.toString();
    }
}
