/*
 * Keeps an acceleration session alive by calling a server heartbeat endpoint on a background
 * thread, and shuts the speed engine down when the server reports an error or stops answering.
 * Start replaces any running HeartBeatThread with a new one; that thread calls Beat, waits up to
 * 180 seconds on a condition, and repeats until its stop flag is set. Beat builds GET parameters
 * from UserDataManager, RSA-decrypts the reply and checks the echoed random number, returning 0 on
 * success, -1 on any local failure, or the server's error code. The session id can be changed with
 * setSessionId and is read afresh on each request.
 */
package com.valvavia.fmspeed.SpeedModal;

import android.text.TextUtils;

import com.valvavia.fmspeed.Manager.DomainConfig;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.util.AsyncLogger;
import com.valvavia.fmspeed.util.HttpUtil;
import com.valvavia.fmspeed.util.MLog;
import com.valvavia.fmspeed.util.RSAUtil;
import com.valvavia.fmspeed.util.STURLEncoder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class HeartBeat{
    //服务器路径
    private String strServerIp = DomainConfig.getSpeedDomain();
    private String strSessionId = "";
    //心跳类
    private HeartBeatThread heartBeating = null;
    //加速引擎类
    private SpeedControl speedModule = null;

    //构造函数
    HeartBeat(SpeedControl speedModuleIn, String strSessionIdIn) {
        this.speedModule = speedModuleIn;
        // Null becomes an empty string here and in setSessionId, so the session_id parameter is
        // never null.
        this.strSessionId = strSessionIdIn == null ? "" : strSessionIdIn;
    }

    public void setSessionId(String strSessionIdIn) {
        this.strSessionId = strSessionIdIn == null ? "" : strSessionIdIn;
    }

    //开始心跳
    public void Start() {
        //间隔180秒发送一次心跳
        // An earlier thread is stopped first, and every Start gets its own HeartBeatThread, so
        // each thread has its own stop flag and condition.
        if (heartBeating != null) {
            heartBeating.StopBeating();
        }
        heartBeating = new HeartBeatThread();
        new Thread(heartBeating).start();
    }

    //停止心跳
    public void Stop() {
        // Expects Start to have run, since heartBeating is null until then; it wakes the current
        // thread so it exits without sleeping out the interval.
        heartBeating.StopBeating();
    }

    /**
     * Returns 0 when the server confirms the session; -1 for an empty reply, an empty or
     * mismatching result, or any exception, including decryption and number parsing; otherwise the
     * server's nonzero code or decoded result, which the thread treats as fatal.
     */
    private int Beat() {
        int iReturn = -1;
        try {
            String strHttp = strServerIp + "/openapi/speedup/v1/beatHeart.do";
            UserDataManager dataMgr = UserDataManager.getIns();
            HashMap<String, String> paraMap = new HashMap<String, String>();
            paraMap.put("channelId", dataMgr.getChannelID());
            paraMap.put("barEnv", "0");
            paraMap.put("gid", dataMgr.getUserId());
            paraMap.put("user", dataMgr.getUserId());
            paraMap.put("pcName", dataMgr.getUserId());
            String mac = dataMgr.getMac();
            // When no MAC is available, the user id is sent in its place.
            paraMap.put("mac", TextUtils.isEmpty(mac) ? dataMgr.getUserId() : mac);
            String strTicket = "";
            try {
                // If URL-encoding fails, the ticket is sent empty instead of aborting the beat.
                strTicket = STURLEncoder.encode(UserDataManager.getIns().getUserTicket());
            } catch (UnsupportedEncodingException e) {
                MLog.e("ticket urlencode faile");
            }
            paraMap.put("ticket", strTicket);
            paraMap.put("session_id", strSessionId);
            // A fresh number from 0 to 9999 on each beat; the reply must echo it, so an answer
            // that does not carry this number is rejected below.
            int iRand = (new Random()).nextInt(10000);
            paraMap.put("random", Integer.toString(iRand));
            String strContent = HttpUtil.sendGet(strHttp, paraMap, "UTF-8");
            if (strContent.isEmpty()) {
                iReturn = -1;
                AsyncLogger.I("心跳请求结果为空");
            } else {
                JSONObject jsonObject = new JSONObject(strContent);
                int iErrNo = jsonObject.getInt("code");
                String sResult = jsonObject.getString("result");
                if (iErrNo == 0) {
                    // 处理心跳数据
                    if (sResult.isEmpty()) {
                        iReturn = -1;
                        AsyncLogger.I("心跳JSON解析失败");
                    } else {
                        // The result field is decrypted with the public key; the plain text is
                        // another JSON object whose own result field holds the status.
                        byte[] resultData = RSAUtil.decrypt(sResult.getBytes("UTF-8"), RSAUtil.publicKey, true);
                        String data = new String(resultData, "UTF-8");
                        JSONObject jsonObjectData = new JSONObject(data);
                        String sDataResult = jsonObjectData.getString("result");
                        if (sDataResult.isEmpty()) {
                            iReturn = -1;
                            AsyncLogger.I("心跳结果JSON解析失败");
                        } else {
                            // The echoed number is read from the outer response, not the decrypted
                            // one; for example, sending 4821 and getting "4821" back passes, and
                            // anything else yields -1.
                            int iRandCheck = Integer.valueOf(jsonObject.getString("random")).intValue();
                            if (iRandCheck != iRand) {
                                AsyncLogger.I("心跳校验失败");
                                iReturn = -1;
                            } else {
                                // A non-numeric result throws here and becomes -1 in the outer
                                // catch.
                                iReturn = Integer.valueOf(sDataResult);
                                // 发生错误
                                if (iReturn != 0) {
                                    // 通知停止加速
                                    AsyncLogger.I("心跳错误 通知停止加速服务 Result:" + iReturn);
                                }
                            }
                        }
                    }
                } else {
                    // A nonzero outer code is returned as is, so the thread stops the engine for
                    // it; 1003, 1005 and 1006 get their own messages there.
                    iReturn = iErrNo;
                    AsyncLogger.I("心跳错误 通知停止加速服务 Code:" + iErrNo);
                }
            }

        } catch (Exception ex) {
            AsyncLogger.I("心跳异常" + ex.getMessage());
            iReturn = -1;
        }
        return iReturn;
    }

    //心跳线程类
    private class HeartBeatThread implements Runnable {
        //停止标志
        private volatile boolean bStop = false;
        //锁
        private Lock lock = new ReentrantLock();
        private Condition condition = lock.newCondition();

        /**
         * Blocks for up to iSecond seconds or until Signal; an interrupt is only printed, and the
         * loop goes on.
         */
        private void WaitFor(int iSecond) {
            lock.lock();
            try {
                condition.await(iSecond, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }
        }

        /**
         * Wakes the thread from WaitFor. StopBeating sets bStop before calling this, so a thread
         * busy inside Beat, which misses the signal, still sees the flag afterwards and skips its
         * next wait.
         */
        private void Signal() {
            lock.lock();
            condition.signal();
            lock.unlock();
        }

        //停止心跳
        public void StopBeating() {
            //设置停止标志
            bStop = true;
            //通知线程
            Signal();
        }

        @Override
        public void run() {
            AsyncLogger.I("心跳开始 ID:" + Thread.currentThread().getId());
            // Counts consecutive -1 results, and any success resets it. At counts 0, 1 and 2 the
            // failure is logged and retried, so the fourth failure in a row stops the engine.
            int nFailCount = 0;
            while (!bStop) {
                int nErrNO = Beat();
                if (nErrNO != 0) {
                    if (nErrNO == -1) {
                        //重试
                        if (nFailCount < 3) {
                            AsyncLogger.I("心跳失败" + nFailCount + "次");
                            nFailCount++;
                        } else {
                            // 终止尝试
                            bStop = true;
                            // 关闭服务并作退出操作
                            speedModule.SpeedDown();
                            // 通知主界面, 加速引擎停止
                            AsyncLogger.I("心跳超时,停止加速引擎");
                            speedModule.onVpnStateChange(3, 7, "心跳超时");
                        }
                    } else {
                        // Any other nonzero code stops the engine at once, without retries.
                        bStop = true;
                        // 关闭服务并作退出操作
                        speedModule.SpeedDown();
                        if (nErrNO == 1003) {
                            speedModule.onVpnStateChange(3, 3, "时长不足");
                        } else if (nErrNO == 1005) {
                            speedModule.onVpnStateChange(3, 5, "账号已在其他地方登录");
                        }else if(nErrNO == 1006) {
                            speedModule.onVpnStateChange(3, 6, "登录信息过期，请重新登录");
                        }else {
                            speedModule.onVpnStateChange(3, 4, "未知错误,错误码:" + nErrNO);
                        }
                    }
                } else {
                    AsyncLogger.I("心跳验证正常");
                    nFailCount = 0;
                }
                // 挂起一段时间
                if (!bStop) {
                    // Skipped after a stop, so the thread ends immediately instead of sleeping 180
                    // seconds first.
                    WaitFor(60 * 3);
                }
            }
            AsyncLogger.I("心跳结束 ID:" + Thread.currentThread().getId());
        }
    }

}
