/*
 * A singleton logs into a server with an HTTP form POST and keeps the returned cookies in its own
 * CookieManager. Callers take instance(), pass credentials through init, and then call login.
 * Login reports success through the callback on a new background thread. cookieManager() exposes
 * that store so other requests can reuse the session cookies.
 */
package tw.org.pribeno.nclibrary.fragments.vod.drm;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * 與drm server通訊的client
 * 目前login為http
 */
public class DRMClient {

    public interface DRMLoginCallback {
        void onLogin(boolean status);
    }

    private static DRMClient instance;
    // The system property nclibrary.drm points the login at another server.
    private static final String DRM_LOGIN_URL = System.getProperty("nclibrary.drm", "http://203.0.113.10:8080/php/login.php");
    private String tag = getClass().getSimpleName();
    private final String COOKIES_HEADER = "Set-Cookie";
    private CookieManager msCookieManager = new CookieManager();
    private String userID;
    private String userPW;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized DRMClient instance() {
        if (instance == null) {
            instance = new DRMClient();
        }
        return instance;
    }

    /**
     * Returns this for chaining; the stored values are read only when the login thread runs.
     */
    public DRMClient init(final String userId, final String userPw) {
        this.userID = userId;
        this.userPW = userPw;
        return this;
    }

    /**
     * Returns the manager that login fills, not a copy.
     */
    public CookieManager cookieManager() {
        return msCookieManager;
    }

    public int tvARCQueryOffset(String contentID) {
        return 0;
    }

    public boolean tvARCPlayBegin(String contentID) {
        return false;
    }

    public boolean tvARCPlayStop(String contentID, int currentOffsetMs) {
        Log.d("tvARCPlayStop", Integer.toString(currentOffsetMs));
        return false;
    }

    private DRMClient() {
    }

    public void login(final DRMLoginCallback loginCallback) {
        // Each call starts its own thread, and the callback runs on that thread rather than on the
        // caller's.
        new Thread() {
            @Override
            public void run() {
                boolean result = false;

                try {
                    // The credentials are inserted as given, with no URL encoding.
                    String urlParameters = String.format("ID=%s&PWD=%s", userID, userPW);

                    URL url = new URL(DRM_LOGIN_URL);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Output must be enabled before getOutputStream is called, so that the form
                    // body can be written.
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setUseCaches(false);

                    OutputStream os = conn.getOutputStream();
                    os.write(urlParameters.getBytes());
                    os.flush();

                    int responseCode = 0;
                    try {
                        responseCode = conn.getResponseCode();
                    } catch (IOException e) {
                        // retry once if reading the response code fails
                        responseCode = conn.getResponseCode();
                    }

                    // Only a 200 response counts as success; any other code, or an IOException,
                    // leaves the result false.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        List<String> cookiesHeader = conn.getHeaderFields().get(COOKIES_HEADER);
                        if (cookiesHeader != null) {
                            for (String cookie : cookiesHeader) {
                                // Only the first cookie parsed from each header value is kept, and
                                // the null URI means it is not tied to any address.
                                msCookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                            }
                        }
                        result = true;
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The callback is called after failures too, with false.
                if (loginCallback != null)
                    loginCallback.onLogin(result);
            }
        }.start();
    }


}
