package com.gartevia.studios.painaway.Utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * The app speaks English, Japanese or Thai.
 */
public class LocaleHelper {

    /**
     * The device language reduced to en, ja or th (anything else is en). The locale carries the
     * language only, so dates stay Gregorian with Latin digits (th_TH would give Buddhist years).
     */
    public static Locale getDefault() {
        String language = Locale.getDefault().getLanguage();
        if (!language.equals("ja") && !language.equals("th")) {
            language = "en";
        }
        return new Locale(language);
    }

    /**
     * Returns a context whose resources use getDefault(), which also becomes the JVM default.
     */
    public static Context updateBaseContextLocale(Context context) {
        Locale locale = getDefault();
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
