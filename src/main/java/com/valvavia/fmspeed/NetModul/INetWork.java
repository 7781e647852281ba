/*
 * Declares the network contract as three nested interfaces: Model exposes each server call as an
 * RxJava Observable of the raw response string, Presenter mirrors those calls with a trailing
 * listener and no return value, and INetWorkListener receives the outcome. In NetWorkPresenter
 * each Presenter method subscribes to the same-named call on its model and forwards either the
 * response or an error message to the listener, sometimes with a map echoing request arguments.
 * Presenter.unsubscribe cancels requests the presenter still tracks.
 */
package com.valvavia.fmspeed.NetModul;

import com.valvavia.fmspeed.Adapter.AlbumListAdapter;
import com.valvavia.fmspeed.Manager.UserDataManager;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

public interface INetWork {
    /**
     * One callback for success and failure alike: in NetWorkPresenter, result is the response body
     * or the error's message, which may be null, and param is null unless the presenter echoes
     * request arguments.
     */
    interface INetWorkListener{
        public void onResponse(String result, Map<String,Object> param);
    }
    /**
     * Each method returns an Observable emitting the server's response as an unparsed string;
     * NetWorkPresenter hands that string to the listener as is.
     */
    interface Model {
        Observable<String> checkValid(String phoneNumber);
        Observable<String> getAuthCode(String phoneNumber);
        /**
         * Two Login overloads: by phone and auth code, or by login type and a code, the second
         * taking no phone number.
         */
        Observable<String> Login(String phoneNumber, String authCode);
        Observable<String> Login(UserDataManager.LoginType type, String authCode);
        Observable<String> getWxAccessToken(String appid, String secret, String code);
        Observable<String> refreshWxAccessToken(String appid, String refresh_token);
        Observable<String> getWxUserInfo(String openid, String access_token);
        Observable<String> BindPhone(String phoneNumber, String authCode, String userId);
        Observable<String> UnRegister(String authcode, String userId, boolean isForce);
        Observable<String> getUserInfo(String channelID ,String userId);
        Observable<String> getAppMenu();
        Observable<String> getGameList(String channelID);
        Observable<String> getGameTop10List(int topSize);
        Observable<String> checkAuth(String phoneNumber, String authCode, String userId);
        Observable<String> getGameFreeIds();
        Observable<String> queryAccountState(String channelID);
        Observable<String> checkVersion(String channelID);
        Observable<String> getProductList(String channelID);
        Observable<String> managerTimeStatus(boolean isFrozen);
        Observable<String> getVpnServerList(String channelID, int regionId);
        Observable<String> getOrder(String channelID, String userID, long productId, int nPayWay);
        Observable<String> convertCode(String code, String channelID, String userId);
        Observable<String> commitSuggest(String userId, String userPhone, String suggest);
        /**
         * Overload with a contact phone, a tag and a photo list, beside the plain
         * user id, phone and suggestion form.
         */
        Observable<String> commitSuggest(String userId, String userPhone, String call_phone, String tag, String suggest,
                                         List<AlbumListAdapter.PhotoData> photoDataList);
        Observable<String> uploadRecord(String channelID, String type, String userId);
        Observable<String> uploadSpeedInfo(int game_id, String msg);
        Observable<String> reportLogin(String userId, String channel);
        Observable<String> getModelGuideText(String channelID, String romName);
    }
    /**
     * Presenter calls return nothing; results arrive only through the listener, and
     * NetWorkPresenter drops them when the listener is null.
     */
    interface Presenter{
        void getAuthCode(String phone,INetWorkListener listener);
        void Login(UserDataManager.LoginType type, String authCode, INetWorkListener listener);
        void Login(String phone, String authCode, INetWorkListener listener);
        void checkValid(String phone,INetWorkListener listener);
        void BindPhone(String phone, String authCode, String userid, INetWorkListener listener);
        void UnRegister(String authcode, String userId, boolean isForce, INetWorkListener listener);
        void getUserInfo(String channelID ,String userId, INetWorkListener listener);
        void getAppMenu(INetWorkListener listener);
        void getGameList(String channelID, INetWorkListener listener);
        void getGameTop10List(int topSize, INetWorkListener listener);
        void checkAuth(String phoneNumber, String authCode, String userId, INetWorkListener listener);
        void getGameFreeIds(INetWorkListener listener);
        void queryAccountState(String channelID, INetWorkListener listener);
        void checkVersion(String channelID, INetWorkListener listener);
        void getProductList(String channelID, INetWorkListener listener);
        void managerTimeStatus(boolean isFrozen, INetWorkListener listener);
        void getVpnServerList(String channelID, int regionId, INetWorkListener listener);
        /**
         * Product id is a long and pay way an int, unlike the string ids used elsewhere in this
         * interface.
         */
        void getOrder(String channelID, String userID, long productId, int nPayWay, INetWorkListener listener);
        void convertCode(String code, String channelID, String userId, INetWorkListener listener);
        void commitSuggest(String userId, String userPhone, String suggest, INetWorkListener listener);
        void commitSuggest(String userId, String userPhone, String call_phone, String tag, String suggest,
                           List<AlbumListAdapter.PhotoData> photoDataList,INetWorkListener listener);
        void uploadRecord(String channelID, String type, String userId, INetWorkListener listener);
        void uploadSpeedInfo(int game_id, String msg, INetWorkListener listener);
        void reportLogin(String userId, String channel, INetWorkListener listener);
        void getModelGuideText(String channelID, String romName, INetWorkListener listener);

        /**
         * Grouped apart from the calls above but wired the same way in NetWorkPresenter, with no
         * echoed params.
         */
        void getWxAccessToken(String appid, String secret, String code, INetWorkListener listener);
        void refreshWxAccessToken(String appid, String refresh_token, INetWorkListener listener);
        void getWxUserInfo(String openid, String access_token, INetWorkListener listener);
        /**
         * Cancels pending requests the presenter is tracking; in NetWorkPresenter none are tracked
         * when tracking was turned off in its constructor.
         */
        public void unsubscribe();
    }
}
