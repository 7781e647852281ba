/*
 * Carries the inputs that PingNet.ping turns into its command line and receives the parsed
 * results; only the two results have setters.
 */
package com.valvavia.fmspeed.util;

/**
 * 一次 ping 的参数和结果：平均延迟（毫秒，不通时为 -1）和丢包率（百分比）
 */
public class PingNetEntity {
    private String ip;
    private int pingCount;
    private int timeout;
    /**
     * May be null, in which case ping keeps no raw output.
     */
    private StringBuffer resultBuffer;
    /**
     * These defaults match the values ping writes before it starts, so an entity that was never
     * pinged reads as unreachable.
     */
    private int pingAvgRTT = -1;
    private float packetLoss = 100;

    public PingNetEntity(String ip, int pingCount, int timeout, StringBuffer resultBuffer) {
        this.ip = ip;
        this.pingCount = pingCount;
        this.timeout = timeout;
        this.resultBuffer = resultBuffer;
    }

    public String getIp() {
        return ip;
    }

    public int getPingCount() {
        return pingCount;
    }

    public int getTimeout() {
        return timeout;
    }

    public StringBuffer getResultBuffer() {
        return resultBuffer;
    }

    public int getPingAvgRTT() {
        return pingAvgRTT;
    }

    public void setPingAvgRTT(int pingAvgRTT) {
        this.pingAvgRTT = pingAvgRTT;
    }

    public float getPacketLoss() {
        return packetLoss;
    }

    public void setPacketLoss(float packetLoss) {
        this.packetLoss = packetLoss;
    }
}
