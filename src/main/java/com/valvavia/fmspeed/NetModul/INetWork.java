package com.valvavia.fmspeed.NetModul;

import com.valvavia.fmspeed.Adapter.AlbumListAdapter;
import com.valvavia.fmspeed.Manager.UserDataManager;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

/**
 * Contract for network access. Model returns each response as a raw String Observable; Presenter
 * subscribes to it and passes the outcome to a listener.
 */
public interface INetWork {
    /**
     * result is the response body on success and the error message on failure, which may be null.
     * param is the map the presenter attached to the call, or null.
     */
    interface INetWorkListener{
        public void onResponse(String result, Map<String,Object> param);
    }
    /**
     * Every call yields the raw response text; parsing is left to the caller.
     */
    interface Model {
        Observable<String> checkValid(String phoneNumber);
        Observable<String> getAuthCode(String phoneNumber);
        Observable<String> Login(String phoneNumber, String authCode);
        /**
         * Login by third-party type: authCode here is the code from that provider, not an SMS
         * code.
         */
        Observable<String> Login(UserDataManager.LoginType type, String authCode);
        Observable<String> getWxAccessToken(String appid, String secret, String code);
        Observable<String> refreshWxAccessToken(String appid, String refresh_token);
        Observable<String> getWxUserInfo(String access_token, String openid);
        Observable<String> BindPhone(String phoneNumber, String authCode, String userId);
        Observable<String> UnRegister(String phone, String userId, boolean usecode);
        Observable<String> getUserInfo(String phoneNumber ,String userId);
        Observable<String> getAppMenu();
        Observable<String> getGameList(String areaName);
        Observable<String> getGameTop10List(int type);
        Observable<String> checkAuth(String phoneNumber, String userId, String authCode);
        Observable<String> getGameFreeIds();
        Observable<String> queryAccountState(String phoneId);
        Observable<String> checkVersion(String version_code);
        Observable<String> getProductList(String device_id);
        Observable<String> managerTimeStatus(boolean bstart);
        Observable<String> getVpnServerList(String country, int protocol);
        Observable<String> getOrder(String user_id, String product_id, long price, int type);
        Observable<String> convertCode(String user_id, String otp, String product_id);
        Observable<String> commitSuggest(String content, String img_url, String user_id);
        /**
         * Overload with trigger, crash time and a photo list, beside the plain
         * content-plus-image-URL form.
         */
        Observable<String> commitSuggest(String trigger, String content, String crashTime, String user_id, String img_url,
                                         List<AlbumListAdapter.PhotoData> photoDataList);
        Observable<String> uploadRecord(String phone, String code, String packageNames);
        Observable<String> uploadSpeedInfo(int type, String name);
        Observable<String> reportLogin(String userId, String channel);
        Observable<String> getModelGuideText(String os_brand, String os_type);
    }
    /**
     * Each method mirrors a Model call and reports to the listener instead of returning an
     * Observable.
     */
    interface Presenter{
        void getAuthCode(String phone,INetWorkListener listener);
        void Login(UserDataManager.LoginType type, String phone, INetWorkListener listener);
        void Login(String phone, String authCode, INetWorkListener listener);
        void checkValid(String phone,INetWorkListener listener);
        void BindPhone(String phone, String authCode, String userid, INetWorkListener listener);
        void UnRegister(String phone, String userId, boolean usecode, INetWorkListener listener);
        void getUserInfo(String phoneNumber ,String userId, INetWorkListener listener);
        void getAppMenu(INetWorkListener listener);
        void getGameList(String areaname, INetWorkListener listener);
        void getGameTop10List(int type, INetWorkListener listener);
        void checkAuth(String phoneNumber, String userId, String authCode, INetWorkListener listener);
        void getGameFreeIds(INetWorkListener listener);
        void queryAccountState(String phoneId, INetWorkListener listener);
        void checkVersion(String version_code, INetWorkListener listener);
        void getProductList(String device_id, INetWorkListener listener);
        void managerTimeStatus(boolean bstart, INetWorkListener listener);
        void getVpnServerList(String country, int protocol, INetWorkListener listener);
        void getOrder(String user_id, String product_id, long price, int type, INetWorkListener listener);
        void convertCode(String user_id, String otp, String product_id, INetWorkListener listener);
        void commitSuggest(String content, String img_url, String user_id, INetWorkListener listener);
        void commitSuggest(String trigger, String content, String crashTime, String user_id, String img_url,
                           List<AlbumListAdapter.PhotoData> imgList,INetWorkListener listener);
        void uploadRecord(String phone, String code, String packageNames, INetWorkListener listener);
        void uploadSpeedInfo(int increase_type, String contents, INetWorkListener listener);
        void reportLogin(String userId, String channel, INetWorkListener listener);
        void getModelGuideText(String os_brand, String os_type, INetWorkListener listener);

        void getWxAccessToken(String appid, String secret, String code, INetWorkListener listener);
        void refreshWxAccessToken(String appid, String refresh_token, INetWorkListener listener);
        void getWxUserInfo(String access_token, String openid, INetWorkListener listener);
        /**
         * Cancels requests still in flight that the presenter tracks.
         */
        public void unsubscribe();
    }
}
