/*
 * Provides a built-in translation table for user-facing messages, keyed first by language code and
 * then by integer message ID. A static initializer fills an English table and a Russian table once
 * at class load. get picks the table for the device's default language and falls back to English,
 * then to an empty string. Several messages contain <br/> tags, so they are meant for HTML rather
 * than plain text views.
 */
package com.elravo.fzmobile;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Locale;

final public class LocalizedStrings {

    /**
     * These IDs are the SparseArray keys in each language table; a new message needs an ID here
     * and entries in the tables, or get falls back to English.
     */
    public static final int FUNZAY_AUTH_ERROR = 1;
    public static final int FUNZAY_HTTP_ERROR = 2;
    public static final int FUNZAY_RETRY_BUTTON = 3;
    public static final int FUNZAY_BACKTOGAME_BUTTON = 4;
    public static final int FUNZAY_SHARE_TITLE = 5;

    /**
     * Maps a language code, as returned by Locale.getLanguage(), to its message table; it is
     * filled only in the static block below.
     */
    private static HashMap<String, SparseArray<String>> messages = new HashMap<String, SparseArray<String>>();

    static {
        SparseArray<String> englishTranslate = new SparseArray<String>();
        englishTranslate.put(FUNZAY_AUTH_ERROR, "The request requires user authentication<br/>Please login.");
        englishTranslate.put(FUNZAY_HTTP_ERROR, "The page is inaccessible.<br/>Please, check your internet connection or try again later.");
        englishTranslate.put(FUNZAY_RETRY_BUTTON, "retry");
        englishTranslate.put(FUNZAY_BACKTOGAME_BUTTON, "back<br/>to game");
        englishTranslate.put(FUNZAY_SHARE_TITLE, "Share to\u0432\u0410\u00b6");
        // The English table is stored under Locale.ENGLISH's language code, which get uses for
        // every fallback lookup.
        messages.put(Locale.ENGLISH.getLanguage(), englishTranslate);

        SparseArray<String> russianTranslate = new SparseArray<String>();
        russianTranslate.put(FUNZAY_AUTH_ERROR, "\u2013\u0427\u2013\u221e\u2013\u045a\u2014\u0410\u2013\u040a\u2014\u0411 \u2014\u0412\u2014\u0410\u2013\u00b5\u2013\u00b1\u2014\u0413\u2013\u00b5\u2014\u0412 \u2013\u2264\u2014\u0415\u2013\u040a\u2013\u0456\u2013\u221e \u2013\u2264 \u2014\u0411\u2013\u0404\u2014\u0411\u2014\u0412\u2013\u00b5\u2013\u0409\u2014\u0413.<br/>\u2013\u042f\u2013\u040a\u2013\u2202\u2013\u221e\u2013\u0457\u2014\u0413\u2013\u0454\u2014\u0411\u2014\u0412\u2013\u221e, \u2013\u221e\u2013\u2264\u2014\u0412\u2013\u040a\u2014\u0410\u2013\u0404\u2013\u0408\u2014\u0413\u2013\u0454\u2014\u0412\u2013\u00b5\u2014\u0411\u2014\u041c.");
        russianTranslate.put(FUNZAY_HTTP_ERROR, "\u2013\u00b0\u2014\u0412\u2014\u0410\u2013\u221e\u2013\u0459\u2013\u0404\u2014\u0416\u2013\u221e \u2013\u0459\u2013\u00b5\u2013\u0456\u2013\u040a\u2014\u0411\u2014\u0412\u2014\u0413\u2013\u045a\u2013\u0459\u2013\u221e.<br/>\u2013\u042f\u2013\u040a\u2013\u2202\u2013\u221e\u2013\u0457\u2014\u0413\u2013\u0454\u2014\u0411\u2014\u0412\u2013\u221e, \u2013\u045a\u2014\u0410\u2013\u040a\u2013\u2264\u2013\u00b5\u2014\u0410\u2014\u041c\u2014\u0412\u2013\u00b5 \u2013\u0422\u2013\u221e\u2014\u0418\u2013\u00b5 \u2013\u0404\u2013\u0459\u2014\u0412\u2013\u00b5\u2014\u0410\u2013\u0459\u2013\u00b5\u2014\u0412 \u2014\u0411\u2013\u040a\u2013\u00b5\u2013\u0456\u2013\u0404\u2013\u0459\u2013\u00b5\u2013\u0459\u2013\u0404\u2013\u00b5 \u2013\u0404\u2013\u0457\u2013\u0404 \u2013\u045a\u2013\u040a\u2013\u2264\u2014\u0412\u2013\u040a\u2014\u0410\u2013\u0404\u2014\u0412\u2013\u00b5 \u2013\u0408\u2013\u221e\u2013\u045a\u2014\u0410\u2013\u040a\u2014\u0411 \u2013\u045a\u2013\u040a\u2013\u0408\u2013\u0456\u2013\u0459\u2013\u00b5\u2013\u00b5.");
        russianTranslate.put(FUNZAY_RETRY_BUTTON, "\u2013\u045a\u2013\u040a\u2013\u2264\u2014\u0412\u2013\u040a\u2014\u0410\u2013\u0404\u2014\u0412\u2014\u041c");
        russianTranslate.put(FUNZAY_BACKTOGAME_BUTTON, "\u2013\u0459\u2013\u221e\u2013\u0408\u2013\u221e\u2013\u0456<br/>\u2013\u2264 \u2013\u0404\u2013\u2265\u2014\u0410\u2014\u0413");
        russianTranslate.put(FUNZAY_SHARE_TITLE, "\u2013\u042e\u2014\u0412\u2013\u045a\u2014\u0410\u2013\u221e\u2013\u2264\u2013\u0404\u2014\u0412\u2014\u041c \u2013\u2264\u0432\u0410\u00b6");
        // Stored under the literal code "ru", so it is chosen only when the default language
        // equals that code.
        messages.put("ru", russianTranslate);
    }

    private LocalizedStrings(){}

    public static String get(int stringID) {
        final String currentLocale = Locale.getDefault().getLanguage();

        // Example: with default language "ru" and ID 3 the Russian entry is returned. An ID absent
        // from the Russian table gives the English value, or "" if English lacks it too. A
        // language with no table, such as "de", goes straight to English.
        if(messages.containsKey(currentLocale)) {
            // The English fallback is evaluated eagerly as the default argument, even when the
            // current table has the ID.
            return messages.get(currentLocale).get(stringID, messages.get(Locale.ENGLISH.getLanguage()).get(stringID, ""));
        }

        return messages.get(Locale.ENGLISH.getLanguage()).get(stringID, "");
    }
}
