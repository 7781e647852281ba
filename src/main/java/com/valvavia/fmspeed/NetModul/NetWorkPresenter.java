/*
 * Bridges callers to the network model: each public method builds a NetResponse around the
 * caller's listener, subscribes it to the matching model Observable, and, when tracking is on,
 * adds the resulting Disposable to a shared CompositeDisposable. Success and failure both end in
 * the listener's single onResponse method, so listeners tell an error message from a response body
 * by content. A few calls also pass a parameter map echoing request values, letting one listener
 * serve several requests. Tracking is fixed at construction; unsubscribe then clears the tracked
 * requests.
 */
package com.valvavia.fmspeed.NetModul;

import com.valvavia.fmspeed.Adapter.AlbumListAdapter;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.NetModul.INetWork.INetWorkListener;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetWorkPresenter implements INetWork.Presenter {
    /**
     * When true, each subscription is added to disposable so unsubscribe can cancel it; when
     * false, unsubscribe has no effect on requests and their listeners are still called.
     */
    private Boolean userDisposable = true;
    /**
     * One model shared by all requests of this presenter.
     */
    private NetWorkModel model = new NetWorkModel();
    /**
     * Collects the Disposables of tracked requests until unsubscribe clears them.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Pass false for requests that unsubscribe must not cancel.
     */
    public NetWorkPresenter(boolean bDisposable) {
        userDisposable = bDisposable;
    }

    public void unsubscribe() {
        // clear disposes every tracked request but leaves the container usable, so new requests
        // can still be sent and tracked afterwards.
        disposable.clear();
    }

    public void checkValid(String phone,INetWorkListener listener){
        Map<String,Object> param = new HashMap<>();
        // The phone number is echoed so the listener knows which number the result belongs to.
        param.put("phoneNumber",phone);
        NetResponse response = new NetResponse(listener,param);
        // Subscribing with an error consumer routes a failed request to the listener instead of
        // RxJava's global error handler.
        Disposable tDisposable = model.checkValid(phone).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    public void getAuthCode(String phone,INetWorkListener listener){
        // No params: the listener receives null as its map.
        NetResponse response = new NetResponse(listener,null);
        Disposable tDisposable = model.getAuthCode(phone).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    public void Login(String phone,String authCode,INetWorkListener listener){
        Map<String,Object> param = new HashMap<>();
        // The login type is echoed so a listener shared by both Login overloads can tell them
        // apart.
        param.put("loginType", UserDataManager.LoginType.LOGIN_TYPE_PHONE);
        param.put("phoneNumber",phone);
        param.put("authCode",authCode);
        NetResponse response = new NetResponse(listener,param);
        Disposable tDisposable = model.Login(phone,authCode).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    public void Login(UserDataManager.LoginType type,String authCode,INetWorkListener listener){
        Map<String,Object> param = new HashMap<>();
        // For this overload the map stores the given code under phoneNumber and the ConfigManager
        // device id under authCode; listeners reading these keys get those values.
        param.put("loginType", type);
        param.put("phoneNumber",authCode);
        param.put("authCode",ConfigManager.getIns().getDeviceId());
        NetResponse response = new NetResponse(listener,param);
        Disposable tDisposable = model.Login(type,authCode).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    public void BindPhone(String phone,String authCode,String userid,INetWorkListener listener){
        Map<String,Object> param = new HashMap<>();
        // Phone and code are echoed; the user id is sent but not echoed.
        param.put("phoneNumber",phone);
        param.put("authCode",authCode);
        NetResponse response = new NetResponse(listener,param);
        Disposable tDisposable = model.BindPhone(phone,authCode,userid).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    public void UnRegister(String authcode, String userId, boolean isForce, INetWorkListener listener){
        NetResponse response = new NetResponse(listener,null);
        // The force flag goes only to the model; the listener gets a null map and cannot see which
        // mode was requested.
        Disposable tDisposable = model.UnRegister(authcode,userId,isForce).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    public void getUserInfo(String channelID ,String userId,INetWorkListener listener){
        NetResponse response = new NetResponse(listener,null);
        Disposable tDisposable = model.getUserInfo(channelID,userId).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    public void getAppMenu(INetWorkListener listener){
        NetResponse response = new NetResponse(listener,null);
        Disposable tDisposable = model.getAppMenu().subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    public void getGameList(String channelID, INetWorkListener listener){
        NetResponse response = new NetResponse(listener,null);
        Disposable tDisposable =  model.getGameList(channelID).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    /**
     * Only the size argument is sent; the listener gets null params like most calls here.
     */
    public void getGameTop10List(int topSize ,INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.getGameTop10List(topSize).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    public void checkAuth(String phoneNumber, String authCode, String userId, INetWorkListener listener){
        NetResponse response = new NetResponse(listener,null);
        Disposable tDisposable = model.checkAuth(phoneNumber,authCode,userId).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    public void getGameFreeIds(INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.getGameFreeIds().subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    public void queryAccountState(String channelID,INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.queryAccountState(channelID).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    public void checkVersion(String channelID,INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.checkVersion(channelID).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void getProductList(String channelID, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.getProductList(channelID).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void managerTimeStatus(boolean isFrozen, INetWorkListener listener) {
        Map<String,Object> param = new HashMap<>();
        // The requested frozen state is echoed so the listener knows which state this response
        // answers.
        param.put("isFrozen",isFrozen);
        NetResponse response = new NetResponse(listener, param);
        Disposable tDisposable = model.managerTimeStatus(isFrozen).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void getVpnServerList(String channelID, int regionId, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.getVpnServerList(channelID,regionId).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void getOrder(String channelID, String userID, long productId, int nPayWay, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.getOrder(channelID,userID,productId,nPayWay).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void commitSuggest(String userId, String userPhone, String suggest, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.commitSuggest(userId,userPhone,suggest).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void commitSuggest(String userId, String userPhone, String call_phone, String tag, String suggest, List<AlbumListAdapter.PhotoData> photoDataList, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.commitSuggest(userId,userPhone,call_phone,tag,suggest,photoDataList).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }


    @Override
    public void reportLogin(String userId, String channel, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.reportLogin(userId,channel).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void getModelGuideText(String channelID, String romName, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.getModelGuideText(channelID,romName).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void convertCode(String code, String channelID, String userId, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.convertCode(code,channelID,userId).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void uploadRecord(String channelID, String type, String userId, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.uploadRecord(channelID,type,userId).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void uploadSpeedInfo(int game_id, String msg, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.uploadSpeedInfo(game_id,msg).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void getWxAccessToken(String appid, String secret, String code, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.getWxAccessToken(appid,secret,code).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    public void refreshWxAccessToken(String appid, String refresh_token, INetWorkListener listener){
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.refreshWxAccessToken(appid,refresh_token).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    public void getWxUserInfo(String openid, String access_token, INetWorkListener listener)
    {
        NetResponse response = new NetResponse(listener, null);
        // Same pattern as every other call: the Disposable is tracked only when userDisposable is
        // true.
        Disposable tDisposable = model.getWxUserInfo(openid,access_token).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    /**
     * Adapts a listener and an optional param map to the two RxJava consumers passed to subscribe;
     * one instance is made per request, so params belong to that request only.
     */
    private class NetResponse{
        private INetWorkListener listener = null;
        private Map<String,Object> params;
        public NetResponse(INetWorkListener listener,Map<String,Object> param) {
            this.listener = listener;
            this.params = param;
        }
        /**
         * Success: forwards the response string with this request's params; a null listener
         * discards it.
         */
        private Consumer<String> consumer = new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                if(listener != null){
                    listener.onResponse(s,params);
                }
            }
        };
        /**
         * Failure: forwards only throwable.getMessage(), which may be null, through the same
         * onResponse; the Throwable and its type are not passed on.
         */
        private Consumer<Throwable> throwable = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                if(listener != null){
                    String errstr = throwable.getMessage();
                    listener.onResponse(errstr,params);
                }
            }
        };
        /**
         * Returns the same consumer objects on every call; each NetResponse here is subscribed
         * once.
         */
        Consumer<String> onNext()
        {
            return consumer;
        }
        Consumer<Throwable> onError()
        {
            return throwable;
        }
    }
}
