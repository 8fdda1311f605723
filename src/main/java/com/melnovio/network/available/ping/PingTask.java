package com.melnovio.network.available.ping;

import android.text.TextUtils;

import com.tordevio.core.log.LogUtils;
import com.melnovio.network.available.LineChecker;
import com.melnovio.network.entity.line.LineInfo;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

/**
 * ping linux系统的命令
 */
public class PingTask implements Runnable {
    /**
     * Default for waitSeconds, in seconds; it is passed to ping's -w deadline option.
     */
    public static final float DEFAULT_WAIT = 3;
    private String source;
    private boolean cancelled;
    private final String tag = getClass().getSimpleName();

    private LineInfo line;
    private float waitSeconds = DEFAULT_WAIT; //设置等待timeout秒
    private int count = 3;//进行ping测试时的发包数目为3
    private String address;

    private int size;
    private PingCallback callback;

    /**
     * The constructor creates this and doPing and the parsers fill it in place, so repeated runs
     * of one task overwrite the same PingBean.
     */
    private PingBean result;

    public PingTask(String address, LineInfo line, String source) {
        this.line = line;
        this.source = source;
        this.address = address;
        result = new PingBean();
        result.setAddress(address);
    }

    public PingTask(String address, LineInfo line, String source, int size, PingCallback callback) {
        this(address, line, source);
        this.size = size;
        this.callback = callback;
    }

    private String buildPingCommand(int count, float wait, String domain) {
        return String.format(Locale.US, "/system/bin/ping -c %d -w %f  %s", count,
                wait, domain);
    }

    /**
     * Only builds the text for the log line; the large-packet ping itself runs from
     * buildBigPingArgs.
     */
    private String buildBigPingCommand(int count, float wait, String domain, int size) {
        return String.format(Locale.US, "/system/bin/ping -c %d -w %f -s %d %s", count,
                wait, size, domain);
    }

    /**
     * Each argument goes into its own array entry, so the host is never split on spaces. Locale.US
     * keeps a dot as the decimal mark, e.g. 3 becomes 3.000000 and not 3,000000.
     */
    private String[] buildPingArgs(int count, float wait, String domain) {
        return new String[]{"/system/bin/ping", "-c", String.valueOf(count),
                "-w", String.format(Locale.US, "%f", wait), domain};
    }

    private String[] buildBigPingArgs(int count, float wait, String domain, int size) {
        return new String[]{"/system/bin/ping", "-c", String.valueOf(count),
                "-w", String.format(Locale.US, "%f", wait), "-s", String.valueOf(size), domain};
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Returns an empty string for null or empty input and the input unchanged when it lacks an
     * http prefix. Otherwise it returns the URL's host without scheme, port or path, or the whole
     * string again if parsing fails.
     */
    private String extractHost(String urlOrHost) {
        if (TextUtils.isEmpty(urlOrHost)) {
            return "";
        }

        if (!urlOrHost.startsWith("http")) {
            return urlOrHost;
        }

        try {
            URL url = new URL(urlOrHost);
            return url.getHost();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return urlOrHost;
    }

    /**
     * 进行ping检测，并将检测结果存在result中
     */
    private PingBean doPing() {
        String domain = extractHost(address);

        // An empty host, or one starting with -, is refused, so ping can never read the value as
        // an option.
        if (TextUtils.isEmpty(domain) || domain.startsWith("-")) {
            result.setSuccess(false);
            return result;
        }

        try {
            //read stdout of ping command string
            String ping_str;
            // A positive size adds -s; with the three-argument constructor size stays 0, so normal
            // packets are sent.
            if (size > 0) {
                String command = buildBigPingCommand(count, waitSeconds, domain, size);
                ping_str = execCommand(buildBigPingArgs(count, waitSeconds, domain, size));
                LogUtils.i("ping big size str => " + command);
            } else {
                ping_str = execCommand(buildPingArgs(count, waitSeconds, domain));
            }

            //analyze stdout of ping command and wrap result
            if (ping_str != null) {
                // Any output counts as success at first, and parseStatistics clears it when
                // nothing was received or errors are reported. execCommand returns null only on
                // IOException, and then success is not set here.
                result.setSuccess(true);
                result.setIp(parseIp(ping_str));
                parseStatistics(ping_str, result);
                parseRtt(ping_str, result);
            }
        } catch (Exception e) {
            result.setSuccess(false);
            LogUtils.w("ping error  domain = " + domain + " | error = " + e);
        }

        return result;
    }

    /**
     * Reads from the first rtt, e.g. 'rtt min/avg/max/mdev = 10.1/12.3/15.0/2.1 ms'. The text
     * starting two characters after = is split on /, giving min 10.1, avg 12.3, max 15.0 and mdev
     * 2.1 from '2.1 ms' cut before ' ms'. On error, the fields set so far stay.
     */
    private void parseRtt(String ping_str, PingBean result) {
        try {
            //最小延迟，平均延迟，最大延迟，偏差
            if (ping_str.contains("rtt")) {
                String rttLine = ping_str.substring(ping_str.indexOf("rtt"));
                String rttLineData = rttLine.substring(rttLine.indexOf("=") + 2);
                String[] rttAry = rttLineData.split("/");
                result.setRttMin(Float.parseFloat(rttAry[0]));
                result.setRttAvg(Float.parseFloat(rttAry[1]));
                result.setRttMax(Float.parseFloat(rttAry[2]));

                String mDevStr = rttAry[3];
                int endIndex = mDevStr.indexOf(" ms");
                result.setRttMDev(Float.parseFloat(mDevStr.substring(0, endIndex)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text between the first ( and the first ) once the output contains lowercase
     * ping, e.g. the resolved address in the header line. It returns null when the check fails or
     * the slice throws.
     */
    private String parseIp(String ping_str) {
        try {
            if (ping_str.contains("ping")) {
                return ping_str.substring(ping_str.indexOf("(") + 1,
                        ping_str.indexOf(")"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Splits the line after the statistics line on ', '. E.g. '3 packets transmitted, 3 received,
     * 0% packet loss, time 2003ms' sets transmitted 3, received 3, loss 0 and time 2003;
     * lastIndexOf e finds the e of time, and the number runs from two characters later up to ms.
     */
    private void parseStatistics(String ping_str, PingBean result) {
        try {
            if (ping_str.contains("statistics")) {
                String statsString = ping_str.substring(ping_str.indexOf("\n", ping_str
                        .indexOf("statistics")) + 1);
                String[] arr = statsString.substring(0, statsString.indexOf("\n")).split(", ");

                for (String each : arr) {
                    if (each.contains(" packets transmitted")) {
                        result.setTransmitted(Integer.parseInt(each.substring(0, each
                                .indexOf(" packets transmitted"))));
                    }

                    if (each.contains(" received")) {
                        result.setReceive(Integer.parseInt(each.substring(0, each
                                .indexOf(" received"))));
                        // nothing answered: all packets were lost
                        if (each.startsWith("0 ")) {
                            result.setSuccess(false);
                        }
                    }

                    // An errors entry such as '+3 errors' marks the ping failed, even when some
                    // replies came back.
                    if (each.contains(" errors")) {
                        result.setSuccess(false);
                    }

                    if (each.contains(" packet loss")) {
                        result.setLossRate(Float.parseFloat(each.substring(0, each
                                .indexOf("%"))));
                    }

                    if (each.contains("time")) {
                        result.setAllTime(Integer.parseInt((each.substring(each
                                .lastIndexOf("e") + 2, each.indexOf("ms")))));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the digits after the first ttl up to the next space, e.g. 'ttl=57 time=' gives 57; the
     * offset 4 skips 'ttl='.
     */
    private void parseTtl(String ping_str, PingBean result) {
        try {
            if (ping_str.contains("ttl")) {
                String ttlString = ping_str.substring(ping_str.indexOf("ttl"), ping_str.indexOf("\n",
                        ping_str.indexOf("ttl")));
                String ttlStr = ttlString.substring(4, ttlString.indexOf(" "));
                result.setTtl(Integer.parseInt(ttlStr));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String execCommand(String command) {
        return execCommand(command.trim().split("\\s+"));
    }

    /**
     * Returns all stdout lines, each ending in a newline: an empty string if ping prints nothing,
     * and null on IOException. Reading to the end of the stream waits for ping to exit, which the
     * -w deadline bounds. stderr is not read, and finally destroys the process on every path.
     */
    private String execCommand(String[] command) {
        //ping result output
        Process process = null;

        try {
            process = Runtime.getRuntime().exec(command);

            InputStream responseStream = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    responseStream));
            String line;
            StringBuilder responseText = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                responseText.append(line).append("\n");
            }

            reader.close();
            responseStream.close();
            return responseText.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
                process = null;
            }
        }

        return null;
    }

    @Override
    public void run() {
        if (cancelled) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }

        PingBean result = doPing();
        if (cancelled) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }

        // When there is a callback, the result goes only to onResult, and the line's quality,
        // LineChecker and the event bus are left untouched.
        if (callback != null) {
            callback.onResult(result);
        } else {
            line.getQuality().setAlive(result.isSuccess());
            // The average RTT is truncated to an int.
            line.getQuality().setAvgRttMs((int) result.getRttAvg());
            line.getQuality().setLossRate(result.getLossRate());

            LineChecker.getInstance().setPingResult(line.id, result);
            EventBus.getDefault().post(new PingEvent(source, line, result.isSuccess()));
        }
    }

    public interface PingCallback {
        void onResult(PingBean result);

        void onCancel();
    }
}
