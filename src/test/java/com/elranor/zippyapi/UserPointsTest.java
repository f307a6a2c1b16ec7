/*
 * Checks that UserPoints reads the business ID from the trailing number of its business link. The
 * link can be written with escaped slashes or in angle brackets; a link to anything else, such as
 * a user, gives -1.
 */
package com.elranor.zippyapi;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

public class UserPointsTest {

    private static int businessId(String uri) {
        return new Gson().fromJson("{\"points\": 0, \"business\": \"" + uri + "\", \"referral\": \"7\", \"render\": true}",
                UserPoints.class).getBusinessID();
    }

    @Test
    public void theBusinessIdIsReadFromEitherPathForm() {
        assertEquals(20, businessId("\\/businesses\\/20"));
        assertEquals(1, businessId("</business/1>"));
        assertEquals(-1, businessId("</users/20>"));
    }
}
