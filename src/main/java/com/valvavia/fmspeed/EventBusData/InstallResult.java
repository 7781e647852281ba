/*
 * Reports an install outcome for a game id; InstallModal posts errcode 0 on success and -1 with a
 * message on failure.
 */
package com.valvavia.fmspeed.EventBusData;

public class InstallResult {
    public Integer gameid;
    public Integer errcode;
    public String errmsg;

    public InstallResult(Integer id, Integer retcode, String retmsg)
    {
        gameid = id;
        errcode = retcode;
        errmsg = retmsg;
    }
}
