/*
 * Sets up signing for location server URLs. The static init reads an API key from the
 * application's meta-data, computes the SHA-1 fingerprint of the app's signing certificate and
 * passes both to a native init, after which signature delegates to the native sign. After the
 * first init a background thread polls a permission endpoint every 20 seconds until it reports
 * success or returns a server time, which is pushed into the native layer with setServerTime.
 */
package com.norbelix.mobile.lbs.location.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SignatureUtil  {

    private SignatureUtil(){
    }

    public static SignatureUtil instance = new SignatureUtil();

    /**
     * Makes the static init take effect only once per process.
     */
    private static boolean initialized = false;

    public static void init(Context context) {
        if(initialized){
            return;
        }
        try {
            String apiKey = null;
            try {
                ApplicationInfo appInfo = context
                        .getPackageManager()
                        .getApplicationInfo(context.getPackageName(),
                                PackageManager.GET_META_DATA);
                if (appInfo.metaData != null) {
                    apiKey = appInfo.metaData.getString("com.qihoo.lbs.KEY");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A missing key becomes an empty string, so the native init always receives a non-null
            // key.
            if (apiKey == null)
                apiKey = "";

            instance.init(context, apiKey);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set even if setup threw, so a failed init is not retried; the verification thread is
        // started either way.
        initialized =true;
        try {
            sendVerifyPermission();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init(Context context, String apiKey) {
        init(context, getCertificateSHA1Fingerprint(context), apiKey);
    }

    public String signature(String url){
        return sign(url);
    }

    private static native void init(Context context, String fingerprint, String apikey);

    private static native void setServerTime(long serverTime);

    private static native String sign(String url);

    private static native String calSN(String path);

    private static String getCertificateSHA1Fingerprint(Context ctx) {

        PackageManager pm = ctx.getPackageManager();
        String packageName = ctx.getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Only the first signing certificate is used. If the package lookup failed, packageInfo is
        // null and the resulting exception reaches the catch in the static init.
        Signature[] signatures = packageInfo.signatures;
        byte[] cert = signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        String hexString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] digest = md.digest(c.getEncoded());
            hexString = byte2HexFormatted(digest);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return hexString;
    }

    /**
     * Integer.toHexString sign-extends negative bytes, so (byte)0xAB gives "ffffffab" and only the
     * last two characters are kept, while 0x05 gives "5" and is padded to "05". The output is
     * uppercase and colon-separated, for example {0x0A, 0xFF} becomes "0A:FF".
     */
    private static String byte2HexFormatted(byte[] arr) {
        StringBuilder str = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++) {
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1)
                h = "0" + h;
            if (l > 2)
                h = h.substring(l - 2, l);
            str.append(h.toUpperCase());
            if (i < (arr.length - 1))
                str.append(':');
        }
        return str.toString();
    }

    private static String streamToString(InputStream is) throws IOException {
        BufferedReader rd = null;
        StringBuffer sb = null;
        String line = null;
        rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        sb = new StringBuffer();
        // readLine drops line breaks, so the lines are joined with no separator.
        while ((line = rd.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Returns null for any non-200 status; the stream and the connection are released on every
     * path.
     */
    private static String get(String url) throws IOException {
        String str = null;
        InputStream is = null;

        URL url2 = new URL(url);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url2.openConnection();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try{
                    is = conn.getInputStream();
                    str = streamToString(is);
                } finally {
                    if (is != null)
                        is.close();
                }
            }
        } finally {
            if(conn!=null){
                conn.disconnect();
            }
        }
        return str;
    }

    private static void sendVerifyPermission() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Each failed or throwing attempt is logged and retried after a 20 second
                    // sleep; an interrupt is also only logged, and the loop goes on.
                    while(true){
                        try {
                            if(verifyPermission()){
                                break;
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        try {
                            Thread.sleep(20 * 1000);
                        }catch (InterruptedException e){
                            e.printStackTrace();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static boolean verifyPermission() throws IOException, JSONException {
        StringBuilder sb = new StringBuilder("http://api.location.example");
        // The query prefix for the path comes from the native calSN.
        String prefix =calSN("/getversion?");
        sb.append("/permission?").append(prefix).append("&url=/getversion?");
        String result = get(sb.toString());
        if (result == null) {
            return false;
        }
        // A body that is not a JSON object throws here, and the polling loop catches it and
        // retries.
        JSONObject res = (JSONObject)new JSONTokener(result).nextValue();
        int status = res.optInt("code");
        long serverTime = res.optLong("time");
        String msg = res.optString("msg");
        if (status != 10000) {
            Log.e("qhLocation", "location verifyPermission fail: code=" + status + ",msg=" + msg);
        }

        // Any nonzero server time is forwarded, even when the code reports failure.
        if (serverTime != 0)
            setServerTime(serverTime);

        // Polling stops on code 10000 or on any server time, so a failure code that comes with a
        // time still ends the loop after logging.
        if (status == 10000 || serverTime != 0) {
            return true;
        } else {
            return false;
        }
    }
}
