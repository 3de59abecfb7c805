/*
 * Loads drawables and strings from resources bundled with the code instead of the app's own
 * resource tables, choosing files by screen density and by a country code. Drawables are decoded
 * from PNGs under a density folder on the class path and cached by name. getString2 settles the
 * country code and probes which strings.xml assets exist when that code changes. It then looks up
 * a name in the memory cache, then in a JSON object saved in SharedPreferences under the country
 * code, then in the XML files in order. Memory caches and the chosen code are static and shared by
 * all callers.
 */
package com.zentarel.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResourceLoader {
    public static boolean loaded = false;
    public static String cachedLocale = null;

    public static String locale;
    private static String loadedLocale;
    /**
     * Both caches are WeakHashMaps, so an entry can vanish once its key string is no longer
     * strongly held elsewhere, and the next call loads it again.
     */
    private static WeakHashMap drawableCache = new WeakHashMap();
    private static WeakHashMap stringCache = new WeakHashMap();
    private static final String TAG = "ResourceLoader";
    private static List stringFiles = new ArrayList();

    private static final String ATTR_NAME = "name";
    private static final String TYPE_STRING = "string";
    public static final String UPDATED_RESOURCES_PREFS = "c.mpayments.android.updated_resources";
    public static final String RESOURCES_KEY_PREFIX = "resources-";
    public static final String TIMESTAMP_KEY_PREFIX = "resources-timestamp-";

    public static final int VERSION = 0x1;

    public static Drawable getDrawable(Context context, String fileName) {
        return getDrawable(context, fileName, true);
    }

    /**
     * Setting useCache to false only skips the lookup; the freshly built drawable still replaces
     * the cached one for that name.
     */
    public static Drawable getDrawable(Context context, String fileName, boolean useCache) {
        Drawable drawable = null;
        if (useCache) {
            drawable = (Drawable)drawableCache.get(fileName);
        }
        if (drawable == null) {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);

            // getBitmap returns null when the image is missing or the name is empty.
            Bitmap bitmap = getBitmap(context, fileName);
            if (bitmap == null) {
                return null;
            }
            // A PNG saved with nine-patch data keeps its chunk after decoding, so the chunk alone
            // decides between a stretchable drawable and a plain bitmap.
            byte[] ninePatchChunk = bitmap.getNinePatchChunk();
            boolean ninePatch = NinePatch.isNinePatchChunk(ninePatchChunk);
            if (ninePatch) {
                NinePatchChunk chunk = NinePatchChunk.parse(ninePatchChunk);
                drawable = new NinePatchDrawable(context.getResources(), bitmap, ninePatchChunk, chunk.padding, null);
                ((NinePatchDrawable)drawable).setTargetDensity(dm);
            } else {
                drawable = new BitmapDrawable(bitmap);
                ((BitmapDrawable)drawable).setTargetDensity(dm);
            }
            drawableCache.put(fileName, drawable);
        }
        return drawable;
    }

    public static String getString2(Context context, String name) {
        // A set cachedLocale wins over the network country, and the device configuration's country
        // is the last fallback; the result is a country code, not a language.
        if (cachedLocale != null) {
            locale = cachedLocale.toLowerCase();
        } else {
            locale = CountryCodes.getCountryIso(Integer.parseInt(NetworkOperatorInfo.getMobileCountryCode()));
            if (locale == null) {
                locale = context.getResources().getConfiguration().locale.getCountry();
            }
        }
        AssetManager am = context.getAssets();

        // The file list is rebuilt only when the code changes, and the memory cache is cleared
        // with it so strings from another country are never returned.
        if (!locale.equals(loadedLocale)) {
            stringCache.clear();
            loadedLocale = locale;
            stringFiles.clear();
            List files = new ArrayList();
            files.add("values-"+locale+"/strings.xml");
            files.add("values/strings.xml");
            for (Iterator iter = files.iterator(); iter.hasNext();) {
                String file = (String)iter.next();
                try {
                    InputStream in;
                    // Opening is only a probe for existence: a missing asset throws and is
                    // skipped, so stringFiles holds the country file first and then the default,
                    // whichever exist.
                    if ((in = am.open(file)) != null) {
                        stringFiles.add(file);
                        in.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }

        // A non-empty memory hit skips both lookups below, and a SharedPreferences hit returns at
        // once without reading any XML.
        String string = (String)stringCache.get(name);
        if (TextUtils.isEmpty(string)) {
            string = getCachedString(name, locale, context);
            if (!TextUtils.isEmpty(string)) {
                stringCache.put(name, string);
                return string;
            }
        }
        // Files are searched in probe order, so the country file overrides the default one; a name
        // missing from every file returns null and logs once per file.
        if (string == null) {
            for (Iterator iter = stringFiles.iterator(); iter.hasNext();) {
                String file = (String)iter.next();
                try {
                    string = findStringInXml(am.open(file), name);
                    if (string != null) {
                        stringCache.put(name, string);
                        break;
                    } else {
                        Logger.logDebugWithTag("String resource not found!", TAG);
                    }
                } catch (IOException ex) {
                    Logger.logException(ex);
                }
            }
        }
        return string;
    }

    /**
     * Looks for "name.png" and then "name.9.png" in the density folder on the class path,
     * returning null for an empty name or a missing file.
     */
    private static Bitmap getBitmap(Context context, String name) {
        Bitmap b = null;
        if (!TextUtils.isEmpty(name)) {
            InputStream input = null;
            String drawableFolder = "/res/" + getDrawableFolder(context, null);
            input = ResourceLoader.class.getResourceAsStream(drawableFolder + name + ".png");
            if (input == null) {
                input = ResourceLoader.class.getResourceAsStream(drawableFolder + name + ".9.png");
            }
            if (input != null) {
                b = BitmapFactory.decodeStream(input);
                try {
                    input.close();
                } catch (IOException ex) {
                    Log.d(TAG, ex.getMessage());
                }
            } else {
                Log.e(TAG, "Image resource not found!");
            }
        } else {
            Log.e(TAG, "Non empty name must be passed to the getBitmap function");
        }
        return b;
    }

    /**
     * The saved value is one JSON object of name-to-text pairs per country code; unparsable JSON
     * is logged and treated as a miss.
     */
    private static String getCachedString(String name, String locale, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(UPDATED_RESOURCES_PREFS, Context.MODE_PRIVATE);
        String string =  prefs.getString(RESOURCES_KEY_PREFIX + locale, null);
        if (!TextUtils.isEmpty(string)) {
            try {
                JSONObject json = new JSONObject(string);
                if (json.has(name)) {
                    return json.getString(name);
                }
            } catch (JSONException ex) {
                Logger.logException(ex);
            }
        }
        return null;
    }

    /**
     * Streams through the XML without building a tree and closes the stream after a full parse.
     */
    private static String findStringInXml(InputStream inStream, String name) {
        String string = null;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(inStream, "UTF-8");

            int event = parser.getEventType();
            boolean found = false;
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // Check that this is the string element with the requested name.
                    if (parser.getName().equals(TYPE_STRING)
                            && parser.getAttributeCount() == 1
                            && parser.getAttributeName(0).equalsIgnoreCase(ATTR_NAME)
                            && parser.getAttributeValue(0).equals(name)) {
                        // Only a string tag whose sole attribute is "name" (any case) with exactly
                        // the requested value counts, so a tag with a second attribute is ignored.
                        found = true;
                    }
                }
                // Once set, found stays true, so the first text event after the matching tag is
                // returned.
                if (found) {
                    if (event == XmlPullParser.TEXT) {
                        // Found string resource.
                        string = parser.getText();
                        break;
                    }
                }
                event = parser.next();
            }
            inStream.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return string;
    }

    /*
     *	Determine Drawable Folder
     */
    private static String getDrawableFolder(Context context, String folder) {
        String prefix = "drawable";
        if (!TextUtils.isEmpty(folder)) {
            prefix = prefix + "-" + folder;
        }
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        try {
            // Densities not listed, such as 213 dpi, fall through to mdpi, as do both
            // extra-extra-high constants sharing the xxhdpi folder.
            int dpi = dm.densityDpi;
            if (dpi == DisplayMetrics.DENSITY_XXXHIGH) {
                return prefix + "-xxhdpi/";
            }
            if (dpi == DisplayMetrics.DENSITY_XXHIGH) {
                return prefix + "-xxhdpi/";
            }
            if (dpi == DisplayMetrics.DENSITY_XHIGH) {
                return prefix + "-xhdpi/";
            }
            if (dpi == DisplayMetrics.DENSITY_HIGH) {
                return prefix + "-hdpi/";
            }
            if (dpi == DisplayMetrics.DENSITY_LOW) {
                return prefix + "-ldpi/";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return prefix + "-mdpi/"; // default folder --> drawable-mdpi
    }
}
