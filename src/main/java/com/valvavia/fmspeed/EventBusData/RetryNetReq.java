/*
 * Names a network request to retry, chosen from a fixed set of kinds, with an optional parameter
 * map.
 */
package com.valvavia.fmspeed.EventBusData;

import java.util.HashMap;

public class RetryNetReq {

  public static enum ERTY_REQ_TYPE {
    ERTY_REQ_GETAUTH,
    ERTY_REQ_GETGUIDE,
    ERTY_REQ_GETTOPGAMELIST,
    ERTY_REQ_GETGAMELIST,
    ERTY_REQ_MAGTIMESTATUS,
    ERTY_REQ_REFRESHGAMEFREEIDS,
    ERTY_REQ_UPLOADRECORD
  }

  private ERTY_REQ_TYPE _erty_req_type;
  /**
   * Stays null when the one-argument constructor is used, so callers of getReqParams must handle
   * null.
   */
  private HashMap<Object, Object> _req_params;

  public ERTY_REQ_TYPE getTryType() {
    return this._erty_req_type;
  }

  public RetryNetReq(ERTY_REQ_TYPE erty_req_type) {
    this._erty_req_type = erty_req_type;
  }

  public RetryNetReq(ERTY_REQ_TYPE erty_req_type, HashMap<Object, Object> params) {
    this._erty_req_type = erty_req_type;
    // The caller's map is stored by reference, so later changes the caller makes to it show
    // through here.
    this._req_params = params;
  }

  public HashMap<Object, Object> getReqParams() {
    return this._req_params;
  }
}
