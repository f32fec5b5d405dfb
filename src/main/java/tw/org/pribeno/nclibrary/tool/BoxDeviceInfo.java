/*
 * Copies the device's Build fields once at construction into a BoxInfo holder. The values can be
 * read back as that holder, written as debug log lines, or turned into a JSON object.
 */
package tw.org.pribeno.nclibrary.tool;

import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxDeviceInfo {

    /**
     * A plain field holder filled only by the BoxDeviceInfo constructor.
     */
    class BoxInfo {
        String board;
        String brand;
        String cpu;
        String device;
        String display;
        String fingerprint;
        String host;
        String id;
        String manufacturer;
        String model;
        String product;
        String tags;
        String type;
        String user;
        String release;
        String firmwareVersion;
        int    sdk_int;
    }

    /**
     * Filled once by the constructor; nothing in this class changes it afterwards.
     */
    BoxInfo mBoxInfo;

    public BoxDeviceInfo() {
        mBoxInfo = new BoxInfo();

        // Build fields are read once here, so later reads return this snapshot.
        mBoxInfo.board        = Build.BOARD;
        mBoxInfo.brand        = Build.BRAND;
        mBoxInfo.cpu          = Build.CPU_ABI;
        mBoxInfo.device       = Build.DEVICE;
        mBoxInfo.display      = Build.DISPLAY;
        mBoxInfo.fingerprint  = Build.FINGERPRINT;
        mBoxInfo.host         = Build.HOST;
        mBoxInfo.id           = Build.ID;
        mBoxInfo.manufacturer = Build.MANUFACTURER;
        mBoxInfo.model        = Build.MODEL;
        mBoxInfo.product      = Build.PRODUCT;
        mBoxInfo.tags         = Build.TAGS;
        mBoxInfo.type         = Build.TYPE;
        mBoxInfo.user         = Build.USER;
        mBoxInfo.release      = Build.VERSION.RELEASE;
        mBoxInfo.sdk_int      = Build.VERSION.SDK_INT;
    }

    /**
     * Returns the same holder each time, so changes a caller makes show up in show() and
     * getSTBInfoJson().
     */
    public BoxInfo getInfo() {
        return mBoxInfo;
    }

    /**
     * Logs one debug line per field under the tag "Box".
     */
    public void show() {
        Log.d("Box", "board: " + mBoxInfo.board);
        Log.d("Box", "brand: " + mBoxInfo.brand);
        Log.d("Box", "cpu: " + mBoxInfo.cpu);
        Log.d("Box", "device: " + mBoxInfo.device);
        Log.d("Box", "display " + mBoxInfo.display);
        Log.d("Box", "fingerprint: " + mBoxInfo.fingerprint);
        Log.d("Box", "host: " + mBoxInfo.host);
        Log.d("Box", "id: " + mBoxInfo.id);
        Log.d("Box", "manufacturer: " + mBoxInfo.manufacturer);
        Log.d("Box", "model: " + mBoxInfo.model);
        Log.d("Box", "product: " + mBoxInfo.product);
        Log.d("Box", "tags: " + mBoxInfo.tags);
        Log.d("Box", "type: " + mBoxInfo.type);
        Log.d("Box", "user: " + mBoxInfo.user);
        Log.d("Box", "release: " + mBoxInfo.release);
        Log.d("Box", "sdk_int: " + Integer.toString(mBoxInfo.sdk_int));
    }

    public JSONObject getSTBInfoJson() {
        // A new object is built on each call from the current holder values.
        JSONObject stbInfoJson = new JSONObject();
        try {
            // With Android's org.json, putting a null value removes the key, so a null Build field
            // leaves its key out of the JSON.
            stbInfoJson.put("board", mBoxInfo.board);
            stbInfoJson.put("brand", mBoxInfo.brand);
            stbInfoJson.put("cpu", mBoxInfo.cpu);
            stbInfoJson.put("device", mBoxInfo.device);
            stbInfoJson.put("display", mBoxInfo.display);
            stbInfoJson.put("fingerprint",  mBoxInfo.fingerprint);
            stbInfoJson.put("host",   mBoxInfo.host);
            stbInfoJson.put("id",   mBoxInfo.id);
            stbInfoJson.put("manufacturer",   mBoxInfo.manufacturer);
            stbInfoJson.put("model",   mBoxInfo.model);
            stbInfoJson.put("product",   mBoxInfo.product);
            stbInfoJson.put("tags",   mBoxInfo.tags);
            stbInfoJson.put("type",   mBoxInfo.type);
            stbInfoJson.put("user",   mBoxInfo.user);
            stbInfoJson.put("release",   mBoxInfo.release);
            // The SDK level is stored as a string, so 28 becomes "28".
            stbInfoJson.put("sdk_int",   Integer.toString(mBoxInfo.sdk_int));
        } catch (JSONException e) {
            // On an exception, the object filled so far is still returned.
            Log.e("BoxDeviceInfo", "unexpected JSON exception", e);
        }

        return stbInfoJson;
    }
}
