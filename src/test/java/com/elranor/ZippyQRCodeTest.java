/*
 * Pins down how ZippyQRCode turns scanned text into a card slug. parseZippyQRCodeUrl accepts only
 * zip.ac URLs, in either case and with surrounding spaces or a trailing slash, and returns the
 * slug upper-cased. createFromZippyQRCodeUrl also accepts a bare slug.
 */
package com.elranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ZippyQRCodeTest {

    @Test
    public void scannedUrlsAndTypedSlugsGiveTheSlugAndAnythingElseNothing() {
        assertEquals("02AB12CD", ZippyQRCode.parseZippyQRCodeUrl(" https://zip.ac/02ab12cd/ "));
        assertNull(ZippyQRCode.parseZippyQRCodeUrl("02AB12CD"));
        // A five-character slug gives null, as does another host.
        assertNull(ZippyQRCode.parseZippyQRCodeUrl("ZIP.AC/02AB1"));
        assertNull(ZippyQRCode.parseZippyQRCodeUrl("HTTP://OTHER.AC/02AB12CD"));

        assertEquals("02AB12CD", ZippyQRCode.createFromZippyQRCodeUrl("http://zip.ac/02AB12CD").slug);
        assertEquals("02AB12CD", ZippyQRCode.createFromZippyQRCodeUrl(" 02ab12cd ").slug);
        assertNull(ZippyQRCode.createFromZippyQRCodeUrl("AB12CD"));

        assertEquals("ZIP.AC/", ZippyQRCode.createQRCodeUrl(null));
        assertEquals("01", ZippyQRCode.getEncodedVersion("01U0001001"));
        assertEquals("", ZippyQRCode.getEncodedVersion("01"));
    }
}
