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

/**
 * No scheduler is applied here, so listeners run on whatever thread the model's Observable emits
 * on.
 */
public class NetWorkPresenter implements INetWork.Presenter {
    /**
     * When false, subscriptions are not tracked, so unsubscribe does not cancel them and they run
     * until they finish.
     */
    private Boolean userDisposable = true;
    private NetWorkModel model = new NetWorkModel();
    private CompositeDisposable disposable = new CompositeDisposable();

    public NetWorkPresenter(boolean bDisposable) {
        userDisposable = bDisposable;
    }

    /**
     * clear() disposes the tracked subscriptions but leaves the container usable, so the presenter
     * can still start new requests afterwards.
     */
    public void unsubscribe() {
        disposable.clear();
    }

    /**
     * Only checkValid, both Login overloads, BindPhone and managerTimeStatus attach a param map;
     * every other call hands listeners a null map.
     */
    public void checkValid(String phone,INetWorkListener listener){
        Map<String,Object> param = new HashMap<>();
        param.put("phoneNumber",phone);
        NetResponse response = new NetResponse(listener,param);
        Disposable tDisposable = model.checkValid(phone).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    public void getAuthCode(String phone,INetWorkListener listener){
        NetResponse response = new NetResponse(listener,null);
        Disposable tDisposable = model.getAuthCode(phone).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    public void Login(String phone,String authCode,INetWorkListener listener){
        Map<String,Object> param = new HashMap<>();
        // Listeners tell the two login paths apart by loginType.
        param.put("loginType", UserDataManager.LoginType.LOGIN_TYPE_PHONE);
        param.put("phoneNumber",phone);
        param.put("authCode",authCode);
        NetResponse response = new NetResponse(listener,param);
        Disposable tDisposable = model.Login(phone,authCode).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    /**
     * Keys match phone login, but the values differ: the provider code goes under "phoneNumber"
     * and the device id under "authCode".
     */
    public void Login(UserDataManager.LoginType type,String authCode,INetWorkListener listener){
        Map<String,Object> param = new HashMap<>();
        param.put("loginType", type);
        param.put("phoneNumber",authCode);
        param.put("authCode",ConfigManager.getIns().getDeviceId());
        NetResponse response = new NetResponse(listener,param);
        Disposable tDisposable = model.Login(type,authCode).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    /**
     * userid is sent to the server but is not put in the map.
     */
    public void BindPhone(String phone,String authCode,String userid,INetWorkListener listener){
        Map<String,Object> param = new HashMap<>();
        param.put("phoneNumber",phone);
        param.put("authCode",authCode);
        NetResponse response = new NetResponse(listener,param);
        Disposable tDisposable = model.BindPhone(phone,authCode,userid).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    public void UnRegister(String phone, String userId, boolean usecode, INetWorkListener listener){
        NetResponse response = new NetResponse(listener,null);
        Disposable tDisposable = model.UnRegister(phone,userId,usecode).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    public void getUserInfo(String phoneNumber ,String userId,INetWorkListener listener){
        NetResponse response = new NetResponse(listener,null);
        Disposable tDisposable = model.getUserInfo(phoneNumber,userId).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    public void getAppMenu(INetWorkListener listener){
        NetResponse response = new NetResponse(listener,null);
        Disposable tDisposable = model.getAppMenu().subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    public void getGameList(String areaName, INetWorkListener listener){
        NetResponse response = new NetResponse(listener,null);
        Disposable tDisposable =  model.getGameList(areaName).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    public void getGameTop10List(int type ,INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.getGameTop10List(type).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    public void checkAuth(String phoneNumber, String userId, String authCode, INetWorkListener listener){
        NetResponse response = new NetResponse(listener,null);
        Disposable tDisposable = model.checkAuth(phoneNumber,userId,authCode).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    public void getGameFreeIds(INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.getGameFreeIds().subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    public void queryAccountState(String phoneId,INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.queryAccountState(phoneId).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    public void checkVersion(String version_code,INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.checkVersion(version_code).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void getProductList(String device_id, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.getProductList(device_id).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    /**
     * The listener gets back the flag it asked for under "isFrozen", so it can apply the state it
     * requested.
     */
    @Override
    public void managerTimeStatus(boolean isFrozen, INetWorkListener listener) {
        Map<String,Object> param = new HashMap<>();
        param.put("isFrozen",isFrozen);
        NetResponse response = new NetResponse(listener, param);
        Disposable tDisposable = model.managerTimeStatus(isFrozen).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void getVpnServerList(String country, int protocol, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.getVpnServerList(country,protocol).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void getOrder(String user_id, String product_id, long price, int type, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.getOrder(user_id,product_id,price,type).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void commitSuggest(String content, String img_url, String user_id, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.commitSuggest(content,img_url,user_id).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void commitSuggest(String trigger, String content, String crashTime, String user_id, String img_url, List<AlbumListAdapter.PhotoData> imgList, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.commitSuggest(trigger,content,crashTime,user_id,img_url,imgList).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }


    @Override
    public void reportLogin(String userId, String channel, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.reportLogin(userId,channel).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void getModelGuideText(String os_brand, String os_type, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.getModelGuideText(os_brand,os_type).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void convertCode(String user_id, String otp, String product_id, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.convertCode(user_id,otp,product_id).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void uploadRecord(String phone, String code, String packageNames, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.uploadRecord(phone,code,packageNames).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }

    @Override
    public void uploadSpeedInfo(int increase_type, String contents, INetWorkListener listener) {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.uploadSpeedInfo(increase_type,contents).subscribe(response.onNext(), response.onError());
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
    public void getWxUserInfo(String access_token, String openid, INetWorkListener listener)
    {
        NetResponse response = new NetResponse(listener, null);
        Disposable tDisposable = model.getWxUserInfo(access_token,openid).subscribe(response.onNext(), response.onError());
        if(userDisposable)disposable.add(tDisposable);
    }
    /**
     * Adapts one request's listener and params to RxJava consumers. The two consumers are created
     * once per instance and returned by onNext and onError.
     */
    private class NetResponse{
        private INetWorkListener listener = null;
        private Map<String,Object> params;
        public NetResponse(INetWorkListener listener,Map<String,Object> param) {
            this.listener = listener;
            this.params = param;
        }
        /**
         * With a null listener the result is dropped silently.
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
         * Errors arrive through the same onResponse as successes, carrying only the message, which
         * may be null. The throwable itself is not passed on, and the error does not propagate
         * further.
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
