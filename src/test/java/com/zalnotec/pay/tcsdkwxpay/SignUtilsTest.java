/*
 * Pins SignUtils' two request-building steps with exact strings: the upper-case MD5 sign over
 * sorted non-empty fields followed by the key, and the URL-encoded Base64 of the fields plus sign
 * with four characters moved.
 */
package com.zalnotec.pay.tcsdkwxpay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.SortedMap;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SignUtilsTest {

    @Test
    public void signSortsFieldsLeavesEmptyOnesOutAndAddsTheKey() {
        SortedMap<String, Object> params = new TreeMap<String, Object>();
        params.put("b", 2);
        // Both the empty c and the null d are left out of the signed string, as the expected
        // digest covers only a and b.
        params.put("c", "");
        params.put("d", null);
        params.put("a", "1");
        // md5("a=1&b=2&key=k"), worked out with md5sum; its byte 06 needs getMd5's zero padding
        assertEquals("F8F06AFA2E241A36469B9DAC959B3474", SignUtils.signForInspiry(params, "k"));
    }

    @Test
    public void moveBase64PutsCharactersThreeToSixBeforeTheLastTwoAndUrlEncodes() {
        SortedMap<String, Object> params = new TreeMap<String, Object>();
        params.put("a", "1");
        // The empty c is left out of the JSON too, and the sign is added under the name sign.
        params.put("c", "");
        // base64 of {"a":"1","sign":"S"} is eyJhIjoiMSIsInNpZ24iOiJTIn0=
        assertEquals("eyoiMSIsInNpZ24iOiJTInJhIj0%3D", SignUtils.moveBase64(params, "S"));
    }
}
