/*
 * Runs one network location request on a worker thread and reports its outcome to the owning
 * QHHotspotManager. run posts the prepared requestParams to the server. If that fails it asks the
 * manager's offline database, then falls back to the stored fallback coordinates, and finally
 * calls onSuccessLocation or onFailLocation with the task's listener. The object is reused: the
 * manager fills the package fields before run, and reset clears them, including the request and
 * response buffers and the single reused QHLocation. onEndTask runs in a finally block, so the
 * manager learns the task ended even when it was cancelled or threw.
 */
package com.norbelix.mobile.lbs.location.net;

import android.util.Log;

import com.norbelix.mobile.lbs.location.IQHLocationListener;
import com.norbelix.mobile.lbs.location.InnLooperThread;
import com.norbelix.mobile.lbs.location.QHLocation;
import com.norbelix.mobile.lbs.util.QHUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class HotspotLocationTask implements Runnable {
    private final QHHotspotManager hotspotManager;
    /**
     * Request text that run sends as the POST body; it is also copied into the debug log record.
     */
    String requestParams;
    /**
     * Reference coordinates, used only when hasReference is set: they give the debug distance log,
     * and on failure they are projected and written into the offline database.
     */
    double referenceLatitude;
    double referenceLongitude;
    boolean hasReference = false;
    /**
     * Used only after both the server and the offline lookup fail, and only when useFallback is
     * set.
     */
    double fallbackLatitude;
    double fallbackLongitude;
    boolean useFallback = false;
    /**
     * Checked once at the start of run; setting it after the request has begun has no effect on
     * this run.
     */
    boolean cancelled = false;
    InnNetworkLocationListener listener = null;
    //定位请求的超时时间（毫秒）
    private static long requestTimeoutMs = 6000;
    /**
     * Holds the raw response text of the last request; requestLocation clears it first and
     * logResult prints it.
     */
    private StringBuilder responseBuffer = new StringBuilder(1024);
    /**
     * 0 means success; otherwise it holds an HTTP status added to ErrorNet, a server code, or an
     * IQHLocationListener error constant.
     */
    private int lastError = 0;
    int taskId = 0;
    /**
     * Scan data kept with the task so the offline manager can both look up and learn from the same
     * Wi-Fi and cell sets.
     */
    List<String> wifiBssids = new ArrayList<String>(40);
    List<String> cellInfos = new ArrayList<String>(20);
    StringBuilder requestBuffer = new StringBuilder(2048);

    /**
     * One instance reused across runs and handed to the manager; reset zeroes its position and
     * speed but not its type, accuracy or address.
     */
    private QHLocation location = new QHLocation("network");

    public HotspotLocationTask(QHHotspotManager hotspotManager) {
        this.hotspotManager = hotspotManager;
    }

    /**
     * Returns the task to its idle state for reuse; reference coordinates are left as they are but
     * ignored, because hasReference is cleared.
     */
    public final void reset() {
        listener = null;
        responseBuffer.setLength(0);
        lastError = 0;
        wifiBssids.clear();
        cellInfos.clear();
        requestBuffer.setLength(0);
        requestParams = null;
        hasReference = false;
        cancelled = false;
        taskId = 0;
        location.setLatitude(0.0D);
        location.setLongitude(0.0D);
        location.setSpeed(0.0F);
        fallbackLatitude = 0.0D;
        fallbackLongitude = 0.0D;
        useFallback = false;
    }

    /**
     * Builds one debug record from the zero-padded task id, the formatted start time, fixed
     * markers, start and end times and the duration padded to four digits, followed by the params
     * and then the error code, the success flag and the raw response. For example, task 7 taking
     * 350 ms gives "0007" and "0350". Exceptions are swallowed, so logging cannot change the
     * task's result.
     */
    private void logResult(boolean success, String param, long startTime,
                           QHLocation location) {
        try {
            long endTime = System.currentTimeMillis();

            StringBuilder sb = new StringBuilder();

            String timeStr = QHUtil.formatter.format(new Date(startTime));
            sb.append(String.format("\r\n%04d", taskId)).append(",")
                    .append(timeStr).append(",").append("net").append(",")
                    .append("hcs").append(",").append(startTime).append(",")
                    .append(endTime).append(",")
                    .append(String.format("%04d", endTime - startTime))
                    .append(",");

            sb.append(param);

            sb.append("\r\n").append("   ==>result")
                    .append(":").append(lastError).append(',').append(success).append(',')
                    .append(responseBuffer.toString());

            // The distance to the reference point goes to its own dump tag rather than into the
            // main record.
            if (hasReference) {
                double distance = QHLocation.getDistance(location.getLatitude(),
                        location.getLongitude(), referenceLatitude,
                        referenceLongitude);

                QHUtil.dump("networkGpsDiff", String.format(" %.2f", distance));
            }

            sb.append(",").append("locationType:").append(location.getType());

            QHUtil.dump(QHHotspotManager.logTag, sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void run() {
        boolean success = false;
        try {
            // A cancelled task still reaches the finally block, so onEndTask is called for it too.
            if (cancelled) {
                if (QHUtil.sDebug) {
                    QHUtil.log(QHHotspotManager.logTag, taskId + ": canceled");
                }
                return;
            }
            // The wall-clock start time later replaces the time requestLocation stamped, so the
            // fix is dated from when the request began.
            long startTime = System.currentTimeMillis();

            // Captured before the network call so the elapsed-realtime stamp matches startTime.
            long elapsedNanos = QHUtil.elapsedRealtimeNanos();

            // false selects the POST branch, so requestParams is sent as the body.
            lastError = requestLocation(false, requestParams, location);

            success = lastError == 0;

            if (!success) {
                if (this.hotspotManager.offlineAllowed) {
                    // http没有定位，定位是否可以离线定位
                    success = this.hotspotManager.offlineManager.getLocation(
                            this.wifiBssids, this.cellInfos, location);
                }

                // The last resort: the stored coordinates are reported with accuracy 501 and the
                // base-station type, and count as success.
                if (!success && useFallback) {
                    //使用备用坐标
                    location.setLatitude(fallbackLatitude);
                    location.setLongitude(fallbackLongitude);
                    location.setAccuracy(501);
                    location.setType(QHLocation.eLocation_Type_BaseStation);
                    success = true;
                }
            }

            if (success) {
                location.setElapsedRealtimeNanos(elapsedNanos);

                location.setTime(startTime);

                if (QHUtil.sDebug) {
                    this.logResult(success, requestParams, startTime, this.location);
                }

                // A 0,0 coordinate is treated as no position, so no success callback is made for
                // it.
                if (location.getLongitude() != 0.0D || location.getLatitude() != 0.0D) {
                    hotspotManager.onSuccessLocation(location, taskId, listener);

                    if (this.hotspotManager.offlineAllowed) {
                        // Only server results are written back, so the offline database never
                        // learns from its own answers or from fallback coordinates.
                        if (location.getType() != QHLocation.eLocation_Type_Offline &&
                                location.getType() != QHLocation.eLocation_Type_BaseStation) {
                            this.hotspotManager.offlineManager.update(this.wifiBssids, this.cellInfos, location.getLatitude(), location.getLongitude());
                        }
                    }
                }

            } else {
                if (QHUtil.sDebug) {
                    this.logResult(success, requestParams, startTime, this.location);
                }

                // The error reported is the one from the HTTP step, even when the offline lookup
                // was also tried.
                this.hotspotManager.onFailLocation(this.lastError, listener);

                // 定位失败也更新下离线定位库
                if (hasReference) {
                    double refLat = referenceLatitude;
                    double refLon = referenceLongitude;
                    // The input goes in slots 0 and 1 as longitude and latitude, and slots 2 and 3
                    // are pre-filled with the same values. If nativeProjectWgs84ToGcj02 reports
                    // success, slots 2 and 3 hold the projected point; otherwise the raw reference
                    // point is used.
                    double[] coordinates = new double[4];
                    coordinates[0] = refLon;
                    coordinates[1] = refLat;
                    coordinates[2] = refLon;
                    coordinates[3] = refLat;
                    if (InnLooperThread.nativeProjectWgs84ToGcj02(coordinates)) {
                        refLon = coordinates[2];
                        refLat = coordinates[3];
                    }
                    hotspotManager.offlineManager.update(wifiBssids, cellInfos, refLat, refLon);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (QHUtil.sDebug) {
                QHUtil.log("qhLocation", this.taskId + ":error:"
                        + e.getMessage());
            }
        } finally {
            // Runs on every path, including cancel and exceptions, so the manager can reclaim the
            // task.
            this.hotspotManager.onEndTask(this);
        }

    }

    // 发送定位请求并解析结果，返回0表示成功，否则为错误码
    private int requestLocation(boolean useGet, String param, QHLocation location) {
        HttpConnection request = null;
        try {
            responseBuffer.setLength(0);
            // In the GET branch, signing inserts "?" between serverUrl and param, but the unsigned
            // form appends param directly, so param must carry its own separator there.
            if (useGet) {
                String url;
                if (QHHotspotManager.signEnabled) {
                    String unsigned = hotspotManager.serverUrl + "?" + param;
                    url = SignatureUtil.instance.signature(unsigned);
                } else {
                    url = hotspotManager.serverUrl + param;
                }
                request = new HttpConnection(url, false, null,
                        hotspotManager.requestHeaders, (int) requestTimeoutMs);
                if (QHUtil.sDebug) {
                    QHUtil.log("qhLocation", url);
                }
            } else {
                // Only the URL is signed; the body is the param text encoded with the platform
                // default charset.
                byte[] body = param.getBytes();
                String url = hotspotManager.serverUrl;
                if (QHHotspotManager.signEnabled) {
                    url = SignatureUtil.instance.signature(url);
                }
                request = new HttpConnection(url, true, body,
                        hotspotManager.requestHeaders, (int) requestTimeoutMs);
                if (QHUtil.sDebug) {
                    QHUtil.log("qhLocation", url + "=>" + param);
                }
            }

            int responseCode = request.readResponse(null);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e("qhLocation", "request rejected:" + responseCode);
                // The status is added to ErrorNet so callers can recover it; a 404, for example,
                // yields ErrorNet + 404.
                return responseCode + IQHLocationListener.ErrorNet;
            }

            // An empty body counts as a network error, not as a format error.
            if (request.readText(responseBuffer) <= 0) {
                return IQHLocationListener.ErrorNet;
            }

            String response = responseBuffer.toString();
            if (QHUtil.sDebug) {
                QHUtil.log("qhLocation", response);
            }

            int result = parseResponse(response, location);
            if (result == 0) {
                // This time stamp is overwritten by run with the request start time.
                location.setTime(System.currentTimeMillis());
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return IQHLocationListener.ErrorNet;
        } finally {
            // The connection is closed on every path, including early returns and exceptions.
            if (request != null) {
                try {
                    request.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Turns the server JSON into fields of location. For example,
     * {"status":"1","result":{"type":2,"location":[39.9,116.4],"radius":30}} gives the Wifi type,
     * latitude 39.9, longitude 116.4 and accuracy 30. Returns 0 on success and an error value
     * otherwise.
     */
    private static int parseResponse(String response, QHLocation location) {
        if (response == null || response.length() == 0) {
            return IQHLocationListener.ErrorFormat;
        }
        try {
            Object value = new JSONTokener(response).nextValue();
            if (!(value instanceof JSONObject)) {
                return IQHLocationListener.ErrorFormat;
            }
            JSONObject object = (JSONObject) value;
            // The code field is optional, but any value other than 10000 is returned as is, so
            // server codes share the return space with the listener's error constants.
            if (object.has("code")) {
                int code = object.optInt("code");
                if (code != 10000) {
                    return code;
                }
            }

            int type = QHLocation.eLocation_Type_Other;
            if (!object.has("status")) {
                return IQHLocationListener.ErrorFormat;
            }
            if (!"1".equals(object.getString("status"))) {
                return IQHLocationListener.ErrorNoData;
            }
            if (!object.has("result")) {
                return IQHLocationListener.ErrorFormat;
            }

            JSONObject result = object.getJSONObject("result");
            // 将服务端返回的类型映射为本地定位类型
            if (result.has("type")) {
                // A missing or unknown server type leaves the location typed as Other.
                switch (result.getInt("type")) {
                    case 0:
                        type = QHLocation.eLocation_Type_Hybrid;
                        break;
                    case 1:
                        type = QHLocation.eLocation_Type_Cell;
                        break;
                    case 2:
                        type = QHLocation.eLocation_Type_Wifi;
                        break;
                    case 3:
                        type = QHLocation.eLocation_Type_Gps;
                        break;
                    default:
                        type = QHLocation.eLocation_Type_Other;
                        break;
                }
            }
            location.setType(type);

            // The array holds latitude first, then longitude; when it is missing, the coordinates
            // keep their previous values, which are zero after reset.
            if (result.has("location")) {
                JSONArray coordinates = result.getJSONArray("location");
                location.setLongitude(coordinates.getDouble(1));
                location.setLatitude(coordinates.getDouble(0));
            }
            if (result.has("radius")) {
                location.setAccuracy((float) result.getDouble("radius"));
            }
            // optString yields an empty string when addr is absent, so an address from an earlier
            // run is always replaced.
            location.setAddress(result.optString("addr"));
            return 0;
        } catch (Exception e) {
            // Fields already written to location stay set after a failure part-way through
            // parsing; outside debug mode the logged response is cut to 100 characters.
            if (QHUtil.sDebug) {
                Log.e("qhLocation", "parse error:" + response);
                e.printStackTrace();
            } else {
                if (response.length() > 100) {
                    response = response.substring(0, 100);
                }
                Log.e("qhLocation", "parse error:" + response);
            }
            return IQHLocationListener.ErrorFormat;
        }
    }
}
