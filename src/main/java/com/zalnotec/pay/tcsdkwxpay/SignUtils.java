/*
 * Builds the signed request body: signForInspiry hashes the sorted pairs with a key, addSignToJson
 * embeds that sign in flat JSON, and moveBase64 encodes, reshuffles and URL-encodes the result.
 */
package com.zalnotec.pay.tcsdkwxpay;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SignUtils {

    /*************
     * 充值的下单接口生成签名
     ***************/
    public static String signForInspiry(Map params, String keys) {

        // Pairs are joined in the map's iteration order, so callers pass a TreeMap to get a sorted
        // "a=1&b=2&key=K" string.
        StringBuffer sb = new StringBuffer();
        Set es = params.entrySet();
        Iterator it = es.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            // Null and empty values are skipped, so they change neither the signature nor the
            // JSON.
            if (null != value && !"".equals(value))
                sb.append(key + "=" + value + "&");
        }
        sb.append("key=" + keys);
        // The result is 32 uppercase hex characters.
        return getMd5(sb.toString()).toUpperCase();
    }

    public static String toBase64(Map params, String sign) {
        String jsonString = addSignToJson(params, sign);
        return Base64.encodeToString(jsonString.getBytes(), Base64.DEFAULT);
    }

    //APP传输base64移位
    public static String moveBase64(Map params, String sign) {
        //原始base64
        String base64EncodeStr = toBase64(params, sign);
        //将第3至6位取出，插入到倒数第3位之前
        String thirdToSixth = base64EncodeStr.substring(2, 6);
        // Example: encoded ABCDEFGHIJ drops CDEF to give ABGHIJ, then reinserts CDEF at length
        // minus 3, giving ABGCDEFHIJ. Base64.DEFAULT line breaks, including the trailing newline,
        // still count toward that index.
        String withoutThirdToSixth = base64EncodeStr.substring(0, 2) + base64EncodeStr.substring(6, base64EncodeStr.length());
        StringBuilder mainStrSb = new StringBuilder(withoutThirdToSixth);
        //插入位置的下标
        int insertIndex = mainStrSb.length() - 3;
        mainStrSb.insert(insertIndex, thirdToSixth);

        // Newlines are removed only after the insertion.
        String result = mainStrSb.toString().replace("\n", "");
        //url转码
        try {
            result = new String(result.getBytes(), "UTF-8");
            // URL encoding turns +, / and = into percent escapes.
            result = URLEncoder.encode(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Every value is written as a quoted JSON string (rType 2 becomes "2"); backslashes and quotes
     * are escaped first. Appending sign last closes the trailing comma.
     */
    public static String addSignToJson(Map params, String sign) {
        StringBuffer sb = new StringBuffer();
        Set es = params.entrySet();
        Iterator it = es.iterator();
        sb.append("{");
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (null != value && !"".equals(value))
                sb.append("\"" + key + "\":\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\",");
        }
        sb.append("\"sign\":\"" + sign + "\"}");
        return sb.toString();
    }

    /**
     * BigInteger.toString drops leading zeros, so unlike getMd5 this can return fewer than 32
     * lowercase characters.
     */
    public static String MD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes());
            BigInteger hash = new BigInteger(1, md.digest());
            return hash.toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getUUID() {
        // Returns one digit from 1 to 9 followed by the 15-digit zero-padded hash; for example
        // random 0.5 and hash 12345 give 5000000000012345.
        return String.valueOf((int) (Math.random() * 9 + 1)) + String.format("%015d", Math.abs(UUID.randomUUID().toString().hashCode()));
    }

    public static String getMd5(String str) {
        try {
            // 生成一个MD5加密计算摘要
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 计算md5函数
            md.update(str.getBytes());
            // 将16字节的摘要转换成32位小写hex字符串
            byte[] md5Bytes = md.digest();
            StringBuffer hexValue = new StringBuffer("");
            for (int i = 0; i < md5Bytes.length; i++) {
                // The mask turns signed bytes into 0 to 255, and values below 16 get a leading 0,
                // so 0x0a becomes 0a and the result is always 32 characters.
                int val = md5Bytes[i] & 0xff;
                if (val < 16)
                    hexValue.append("0");
                hexValue.append(Integer.toHexString(val));
            }
            return hexValue.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
