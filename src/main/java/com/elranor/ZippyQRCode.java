package com.elranor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Zippy card QR code: "ZIP.AC/" and a slug, upper case so that it fits the QR alphanumeric
 * mode. A slug is two version digits and at least four more letters or digits, e.g. "01AB12CD";
 * version "01" marks the account's own card.
 */
public class ZippyQRCode {

    private static final String URL_PREFIX = "ZIP.AC/";

    private static final Pattern SLUG = Pattern.compile("[0-9]{2}[A-Z0-9]{4,}");

    private static final Pattern URL = Pattern.compile("(?:HTTPS?://)?ZIP\\.AC/(" + SLUG.pattern() + ")/?");

    public final String slug;

    private ZippyQRCode(String slug) {
        this.slug = slug;
    }

    /**
     * The code's text for a slug; an empty or null slug gives the bare prefix.
     */
    @NonNull
    public static String createQRCodeUrl(@Nullable String slug) {
        return URL_PREFIX + (slug == null ? "" : slug);
    }

    /**
     * The slug of a scanned Zippy URL, or null when the text is not one.
     */
    @Nullable
    public static String parseZippyQRCodeUrl(@Nullable String text) {
        if (text == null) {
            return null;
        }
        Matcher m = URL.matcher(text.trim().toUpperCase(Locale.US));
        return m.matches() ? m.group(1) : null;
    }

    /**
     * A code from a scanned URL or a typed slug, or null when it is neither.
     */
    @Nullable
    public static ZippyQRCode createFromZippyQRCodeUrl(@Nullable String raw) {
        if (raw == null) {
            return null;
        }
        String slug = parseZippyQRCodeUrl(raw);
        if (slug == null) {
            String typed = raw.trim().toUpperCase(Locale.US);
            slug = SLUG.matcher(typed).matches() ? typed : null;
        }
        return slug == null ? null : new ZippyQRCode(slug);
    }

    /**
     * The slug's version digits, or "" when it has none.
     */
    @NonNull
    public static String getEncodedVersion(@Nullable String slug) {
        return slug != null && SLUG.matcher(slug).matches() ? slug.substring(0, 2) : "";
    }
}
