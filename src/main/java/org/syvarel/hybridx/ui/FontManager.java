package org.syvarel.hybridx.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Icon fonts shipped in the app's assets as fonts/{name}.ttf, loaded once each.
 */
public class FontManager {
    private static final FontManager INSTANCE = new FontManager();
    private final Map<String, Typeface> typefaces = new HashMap<>();
    private Context context;

    public static FontManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * @return the font, or null when no such font ships
     */
    public synchronized Typeface getTypeface(String name) {
        if (!typefaces.containsKey(name)) {
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            } catch (RuntimeException e) {
                // not shipped
            }
            typefaces.put(name, typeface);
        }
        return typefaces.get(name);
    }
}
