/*
 * lookup hands the system DNS lookup to a FutureTask on a new daemon thread and waits at most
 * timeout seconds for it. Every failure, and the timeout too, becomes the UnknownHostException
 * that OkHttp's Dns interface declares.
 */
package com.valvavia.fmspeed.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;

/**
 * 系统 DNS 解析加超时：超过 timeout 秒仍未返回就当作解析失败，避免卡住请求
 */
public class xDns implements Dns {
    /**
     * Given in seconds; with 0 the wait ends at once unless the lookup has already finished.
     */
    private long timeout;

    public xDns(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        }
        FutureTask<List<InetAddress>> task = new FutureTask<>(new Callable<List<InetAddress>>() {
            @Override
            public List<InetAddress> call() throws Exception {
                return Dns.SYSTEM.lookup(hostname);
            }
        });
        Thread thread = new Thread(task, "xDns");
        // Daemon, so a lookup that outlives its timeout doesn't hold up process exit.
        thread.setDaemon(true);
        thread.start();
        try {
            return task.get(timeout, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The lookup's own UnknownHostException is rethrown as it is, so its message reaches
            // the caller unwrapped.
            if (e.getCause() instanceof UnknownHostException) {
                throw (UnknownHostException) e.getCause();
            }
            UnknownHostException ex = new UnknownHostException("dns lookup failed:" + hostname);
            ex.initCause(e.getCause());
            throw ex;
        } catch (Exception e) {
            // 超时或被中断
            task.cancel(true);
            // cancel(true) interrupts the lookup thread, but the system lookup may still run on
            // until it returns.
            UnknownHostException ex = new UnknownHostException("dns lookup timeout:" + hostname);
            ex.initCause(e);
            throw ex;
        }
    }
}
