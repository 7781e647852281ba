/*
 * ping runs the system ping binary with the entity's count, timeout and address, and reads its
 * merged output line by line. Each line is optionally copied into the entity's buffer. Any line
 * that matches a pattern overwrites the entity's loss or average RTT, so the last match wins. The
 * same entity is filled in and returned.
 */
package com.valvavia.fmspeed.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 调用系统 ping 命令（ping -c 次数 -W 超时秒数 地址），从输出中解析丢包率和平均延迟。
 * 阻塞执行，不要在主线程调用。
 */
public class PingNet {
    // "4 packets transmitted, 4 received, 0% packet loss" 中的丢包率
    private static final Pattern LOSS_PATTERN = Pattern.compile("([0-9.]+)% packet loss");
    // "rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms" 或 "round-trip min/avg/max/stddev = ..." 中的平均值
    private static final Pattern RTT_PATTERN = Pattern.compile("= *[0-9.]+/([0-9.]+)/[0-9.]+");

    public static PingNetEntity ping(PingNetEntity entity) {
        // Reset first, so a reused entity never keeps an earlier run's result; on any failure
        // these -1 and 100 values stay.
        entity.setPingAvgRTT(-1);
        entity.setPacketLoss(100);
        Process process = null;
        try {
            String[] cmd = new String[]{"ping", "-c", String.valueOf(entity.getPingCount()),
                    "-W", String.valueOf(entity.getTimeout()), entity.getIp()};
            // Error output is merged, so messages such as an unknown host also land in the result
            // buffer.
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (entity.getResultBuffer() != null) {
                    entity.getResultBuffer().append(line).append("\n");
                }
                Matcher lossMatcher = LOSS_PATTERN.matcher(line);
                if (lossMatcher.find()) {
                    entity.setPacketLoss(Float.parseFloat(lossMatcher.group(1)));
                }
                Matcher rttMatcher = RTT_PATTERN.matcher(line);
                if (rttMatcher.find()) {
                    // Rounded to whole milliseconds: an average of 12.3 gives 12, and 12.5 gives
                    // 13.
                    entity.setPingAvgRTT(Math.round(Float.parseFloat(rttMatcher.group(1))));
                }
            }
            reader.close();
            process.waitFor();
        } catch (Exception e) {
            AsyncLogger.Logging("PingNet", "ping " + entity.getIp() + " failed:" + e.getMessage());
        } finally {
            if (process != null) {
                // Runs even after an exception, so no ping process is left behind.
                process.destroy();
            }
        }
        return entity;
    }
}
