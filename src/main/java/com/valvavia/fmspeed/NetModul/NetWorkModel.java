/*
 * Sends the app's HTTP calls to its user-centre, speed and reporting servers, and wraps each call
 * as an RxJava Observable that runs on the IO scheduler and delivers on the Android main thread.
 * Each interface method fills a TreeMap of parameters sorted by key. Most of them sign it with md5
 * over GetParamString plus the timestamp, then hand the map, the headers and the emitter to
 * HttpReq. HttpReq sends the request as a GET query or as a JSON, form or multipart POST, and
 * emits either the raw response text or an error whose message is a JSON string. The static
 * helpers at the end build parameter strings, compute the hex digest and find the device IP, which
 * is cached in the shared _local_ip field that reportLogin reads.
 */
package com.valvavia.fmspeed.NetModul;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.valvavia.fmspeed.Adapter.AlbumListAdapter;
import com.valvavia.fmspeed.BuildConfig;
import com.valvavia.fmspeed.EventBusData.NetStatuInfo;
import com.valvavia.fmspeed.MainActivity;
import com.valvavia.fmspeed.Manager.ConfigManager;
import com.valvavia.fmspeed.Manager.DomainConfig;
import com.valvavia.fmspeed.Manager.UserDataManager;
import com.valvavia.fmspeed.RocketApp;
import com.valvavia.fmspeed.UpdateModal.UpdateModal;
import com.valvavia.fmspeed.util.HttpUtil;
import com.valvavia.fmspeed.util.MLog;
import com.valvavia.fmspeed.util.STURLEncoder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements INetWork.Model and holds no instance state, so every call is independent; the only
 * shared state is the static IP cache near the end of the class.
 */
public class NetWorkModel implements INetWork.Model
{
    /**
     * Sent as the classify parameter of getVpnServerList; it is a string because every GET value
     * is cast to String when the query is built.
     */
    public static final String CLASSIFY        = "2";

    /**
     * Package-private, so instances can only be created from inside this package.
     */
    NetWorkModel()
    {
    }

    /**
     * Checks a phone number against the user-centre server; the reply text reaches the subscriber
     * without being parsed.
     */
    @Override
    public Observable<String> checkValid(final String phone_number)
    {
        // Observable.create is lazy: nothing is sent until subscription, and each new subscriber
        // repeats the call with a fresh timestamp and signature. Any exception thrown inside
        // subscribe, such as a JSONException from HttpReq, is routed by RxJava to onError.
        return (Observable.create(new ObservableOnSubscribe<String>()
        {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                String url = DomainConfig.getUserCenterDomain() + "/api/mg/checkValid";

                // A TreeMap keeps keys in alphabetical order, which fixes the order of both the
                // signed string and the query string; with a hash-ordered map the signature would
                // depend on iteration order.
                Map<String, Object> params  = new TreeMap<>();
                Map<String,  String> heads  = new HashMap<>();
                // Milliseconds since the epoch as a decimal string; it is sent as a parameter and
                // is also appended again to the signed string.
                String timestamp = String.format("%d", System.currentTimeMillis());

                params.put("mobile", phone_number);
                params.put("mobileFrom", "0");
                params.put("timestamp", timestamp);
                // sign must be put last, because GetParamString sees only the entries already in
                // the map. With mobile 123 and timestamp 1000 the signed input is
                // mobile=123&mobileFrom=0&timestamp=10001000, and the result is its 32-character
                // lowercase hex digest.
                params.put("sign", md5(GetParamString(params) + timestamp));
                // These headers go on a GET with no body; getHttp adds every entry as it stands.
                heads.put("Accept", "application/json");
                heads.put("Content-Type", "application/json");

                // get() blocks this IO thread until the response arrives, then emits the body text
                // with onNext or calls onError; its return value is not used here.
                new HttpReq(url, params, heads, emitter).get();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Requests a login code for the phone number; the signature covers only mobile and timestamp.
     */
    @Override
    public Observable<String> getAuthCode(final String phone_number)
    {
        return (Observable.create(new ObservableOnSubscribe<String>()
                {
                    @Override
                    public void subscribe(ObservableEmitter<String> emitter) throws Exception
                    {
                        String url = DomainConfig.getUserCenterDomain() + "/api/mg/sendLoginCode";

                        Map<String, Object> params = new TreeMap<>();
                        Map<String, String> heads = new HashMap<>();
                        String timestamp = String.format("%d", System.currentTimeMillis());

                        params.put("mobile", phone_number);
                        params.put("timestamp", timestamp);
                        params.put("sign", md5(GetParamString(params) + timestamp));
                        heads.put("Accept", "application/json");
                        heads.put("Content-Type", "application/json");

                        new HttpReq(url, params, heads, emitter).get();
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Logs in with a phone number and the code from getAuthCode; in the sorted map code comes
     * before mobile, so the signed input starts with code=.
     */
    @Override
    public Observable<String> Login(final String phoneNumber, final String authCode)
    {
        return (Observable.create(new ObservableOnSubscribe<String>()
        {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                String url = DomainConfig.getUserCenterDomain() + "/api/mg/validMobileLogin";
                Map<String, Object> params  = new TreeMap<>();
                Map<String, String > heads  = new HashMap<>();
                String timestamp = String.format("%d", System.currentTimeMillis());

                params.put("code", authCode);
                params.put("mobile", phoneNumber);
                params.put("timestamp", timestamp);
                params.put("sign", md5(GetParamString(params) + timestamp));
                heads.put("Accept", "application/json");
                heads.put("Content-Type", "application/json");

                new HttpReq(url, params, heads, emitter).get();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Third-party login keyed by a union id; the device id from ConfigManager is read at
     * subscription time and is part of the signed parameters.
     */
    @Override
    public Observable<String> Login(final UserDataManager.LoginType loginType, final String unionid)
    {
        return (Observable.create(new ObservableOnSubscribe<String>()
        {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                String url = DomainConfig.getUserCenterDomain() + "/api/mg/thirdLogin";
                Map<String, Object> params  = new TreeMap<>();
                Map<String, String > heads  = new HashMap<>();
                String timestamp = String.format("%d", System.currentTimeMillis());

                // Only LOGIN_TYPE_QQ selects openType 4; every other value, including null, falls
                // through to 2.
                if (loginType == UserDataManager.LoginType.LOGIN_TYPE_QQ)
                {
                    params.put("openType", "4");
                }
                else
                {
                    params.put("openType", "2");
                }

                params.put("unionId", unionid);
                params.put("deviceId", ConfigManager.getIns().getDeviceId());
                params.put("timestamp", timestamp);
                params.put("sign", md5(GetParamString(params) + timestamp));
                heads.put("Accept"          , "application/json");
                heads.put("Content-Type"    , "application/json");

                new HttpReq(url, params, heads, emitter).get();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Binds a phone to an existing user id with a verification code; the key here is phone, not
     * mobile as in the login calls.
     */
    @Override
    public Observable<String> BindPhone(final String phone, final String code, final String userId)
    {
        return (Observable.create(new ObservableOnSubscribe<String>()
        {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                String url = DomainConfig.getUserCenterDomain() + "/api/mg/bindPhone";
                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads = new HashMap<>();
                String timestamp = String.format("%d", System.currentTimeMillis());

                params.put("phone", phone);
                params.put("code", code);
                params.put("userId", userId);
                params.put("timestamp", timestamp);
                params.put("sign", md5(GetParamString(params) + timestamp));
                heads.put("Accept", "application/json");
                heads.put("Content-Type", "application/json");

                new HttpReq(url, params, heads, emitter).get();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Cancels the account; isForce is sent as isSure, 1 for true and 0 for false, and is covered
     * by the signature like the other fields.
     */
    @Override
    public Observable<String> UnRegister(final String authcode, final String userId, final boolean isForce)
    {
        return (Observable.create(new ObservableOnSubscribe<String>()
        {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                String url = DomainConfig.getUserCenterDomain() + "/api/mg/cancelAccount";
                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads = new HashMap<>();
                String timestamp = String.format("%d", System.currentTimeMillis());

                params.put("userId", userId);
                params.put("code", authcode);
                params.put("isSure", isForce?"1":"0");
                params.put("timestamp", timestamp);
                params.put("sign", md5(GetParamString(params) + timestamp));
                heads.put("Accept", "application/json");
                heads.put("Content-Type", "application/json");

                new HttpReq(url, params, heads, emitter).get();
            }}
        )
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Fetches auth info for a user on a channel; the keys sort as channelId, timestamp, userId
     * before sign is added.
     */
    @Override
    public Observable<String> getUserInfo(final String channelID, final String userId)
    {
        return Observable.create(new ObservableOnSubscribe<String>()
        {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                String url = DomainConfig.getUserCenterDomain() + "/api/mg/getSusAuthInfo";
                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads = new HashMap<>();
                String timestamp = String.format("%d", System.currentTimeMillis());

                params.put("userId",    userId);
                params.put("channelId", channelID);
                params.put("timestamp", timestamp);
                params.put("sign",      md5(GetParamString(params) + timestamp));
                heads.put("Accept",       "application/json");
                heads.put("Content-Type", "application/json");

                new HttpReq(url, params, heads, emitter).get();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Loads the menu with a fixed mobileType of 1; that value and the timestamp are the only
     * signed fields.
     */
    @Override
    public Observable<String> getAppMenu()
    {
        return (Observable.create(new ObservableOnSubscribe<String>()
        {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                String url = DomainConfig.getUserCenterDomain() + "/api/mg/appMenu";

                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads = new HashMap<>();

                String timestamp = String.format("%d", System.currentTimeMillis());

                params.put("mobileType", "1");
                params.put("timestamp", timestamp);
                params.put("sign", md5(GetParamString(params) + timestamp));
                heads.put("Accept", "application/json");
                heads.put("Content-Type", "application/json");

                new HttpReq(url, params, heads, emitter).get();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Checks a login for a user id, phone and code; all three and the timestamp are signed.
     */
    @Override
    public Observable<String> checkAuth(final String phoneNumber, final String authCode, final String userId)
    {
        return (Observable.create(new ObservableOnSubscribe<String>()
                {
                    @Override
                    public void subscribe(ObservableEmitter<String> emitter) throws Exception
                    {
                        String url = DomainConfig.getUserCenterDomain() + "/api/mg/checkLogin";
                        Map<String, Object> params = new TreeMap<>();
                        Map<String, String> heads = new HashMap<>();
                        String timestamp = String.format("%d", System.currentTimeMillis());

                        params.put("userId", userId);
                        params.put("mobile", phoneNumber);
                        params.put("code", authCode);
                        params.put("timestamp", timestamp);
                        params.put("sign", md5(GetParamString(params) + timestamp));
                        heads.put("Accept", "application/json");
                        heads.put("Content-Type", "application/json");

                        new HttpReq(url, params, heads, emitter).get();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        );
    }

    /**
     * Lists the games for a channel. This and the other speedup calls use the speed domain rather
     * than the user-centre domain.
     */
    @Override
    public Observable<String> getGameList(final String channelID)
    {
        return (Observable.create(new ObservableOnSubscribe<String>()
        {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                String url = DomainConfig.getSpeedDomain() + "/openapi/speedup/mg/listGame.do";
                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads = new HashMap<>();
                String timestamp = String.format("%d", System.currentTimeMillis());

                params.put("channelId", channelID);
                params.put("timestamp", timestamp);
                params.put("sign", md5(GetParamString(params) + timestamp));
                heads.put("Accept", "application/json");
                heads.put("Content-Type", "application/json");

                new HttpReq(url, params, heads, emitter).get();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * The count comes from topSize, sent as pageSize, whatever the method name suggests; topSize
     * 10 puts pageSize=10 in the query.
     */
    @Override
    public Observable<String> getGameTop10List(final int topSize)
    {
        return (Observable.create(new ObservableOnSubscribe<String>()
        {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                String url = DomainConfig.getSpeedDomain() + "/openapi/speedup/mg/listGameByTopNum.do";
                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads = new HashMap<>();
                String timestamp = String.format("%d", System.currentTimeMillis());

                params.put("pageSize", String.valueOf(topSize));
                params.put("timestamp", timestamp);
                params.put("sign", md5(GetParamString(params) + timestamp));
                heads.put("Accept", "application/json");
                heads.put("Content-Type", "application/json");

                new HttpReq(url, params, heads, emitter).get();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Takes no channel argument; the channel id is read from UserDataManager at subscription time,
     * so it reflects the value held at that moment.
     */
    @Override
    public Observable<String> getGameFreeIds()
    {
        return (Observable.create(new ObservableOnSubscribe<String>()
        {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                String url = DomainConfig.getSpeedDomain() + "/openapi/speedup/mg/getGameFreeIds.do";
                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads = new HashMap<>();
                String timestamp = String.format("%d", System.currentTimeMillis());

                params.put("channelId", UserDataManager.getIns().getChannelID());
                params.put("timestamp", timestamp);
                params.put("sign", md5(GetParamString(params) + timestamp));
                heads.put("Accept", "application/json");
                heads.put("Content-Type", "application/json");
                new HttpReq(url, params, heads, emitter).get();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()));

    }

    /**
     * Queries account state with no timestamp and no sign; the identity travels as user, pcname,
     * mac and ticket.
     */
    @Override
    public Observable<String> queryAccountState(final String channelID)
    {
        return (Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                String url = DomainConfig.getSpeedDomain() + "/openapi/speedup/v1/queryAccountState.do";
                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads = new HashMap<>();

                String ticket = null;
                String user = null;


                // If encoding fails, ticket and user stay null and the fallbacks below take over.
                try {
                    ticket = STURLEncoder.encode(UserDataManager.getIns().getUserTicket());
                    user = STURLEncoder.encode(UserDataManager.getIns().getUserId());
                }
                catch (UnsupportedEncodingException e)
                {
                    MLog.e("ticket urlencode faile");
                }

                // pcname prefers the encoded user id and falls back to the raw one when encoding
                // gave null or empty text.
                String pid = user;
                if(pid == null || pid.length() == 0)
                {
                    pid = UserDataManager.getIns().getUserId();
                }

                // A missing or empty MAC is replaced by the user id, so mac is empty only when the
                // user id is too.
                String macAddress = UserDataManager.getIns().getMac();
                if(macAddress == null || macAddress.length() == 0)
                {
                    macAddress = UserDataManager.getIns().getUserId();
                }

                params.put("channelId", channelID);
                // user carries the raw id, while pcname usually carries the encoded form.
                params.put("user", UserDataManager.getIns().getUserId());
                params.put("pcname", pid);
                params.put("mac", macAddress);
                params.put("session_id", "");
                // getHttp URL-encodes every value again, so the ticket reaches the query encoded
                // twice; a null or empty ticket is sent as an empty value.
                params.put("ticket", TextUtils.isEmpty(ticket)?"":ticket);

                heads.put("Accept", "application/json");
                heads.put("Content-Type", "application/json");
                new HttpReq(url, params, heads, emitter).get();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Asks the speed server for the package for a channel, with platform fixed at 1; the caller
     * interprets the reply.
     */
    @Override
    public Observable<String> checkVersion(final String channelID)
    {
        return (Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                String url = DomainConfig.getSpeedDomain() + "/openapi/speedup/mg/getPackage";
                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads = new HashMap<>();
                String timestamp = String.format("%d", System.currentTimeMillis());

                params.put("channelId", channelID);
                params.put("platform",   "1");
                params.put("timestamp", timestamp);
                params.put("sign", md5(GetParamString(params)+timestamp));
                heads.put("Accept", "application/json");
                heads.put("Content-Type", "application/json");
                new HttpReq(url, params, heads, emitter).get();
            }})
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Lists products; the channel id travels under bizId, and productType is read from
     * UserDataManager at subscription time.
     */
    @Override
    public Observable<String> getProductList(final String channelID)
    {
        return (Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                String url = DomainConfig.getUserCenterDomain() + "/api/mg/products";
                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads = new HashMap<>();
                String timestamp = String.format("%d", System.currentTimeMillis());

                params.put("bizId",       channelID);
                params.put("client",      "4");
                params.put("productType", UserDataManager.getIns().getProductType());
                params.put("timestamp",   timestamp);
                params.put("sign",        md5(GetParamString(params) + timestamp));
                heads.put("Accept", "application/json");
                heads.put("Content-Type", "application/json");

                new HttpReq(url, params, heads, emitter).get();
            }})
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Sends a billing action for the user and channel held in UserDataManager: 1 when isFrozen is
     * true, 0 otherwise.
     */
    @Override
    public Observable<String> managerTimeStatus(final boolean isFrozen)
    {
        return (Observable.create(new ObservableOnSubscribe<String>(){

            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                String url = DomainConfig.getUserCenterDomain() + "/api/mg/billingAction";
                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads = new HashMap<>();
                String timestamp = String.format("%d", System.currentTimeMillis());

                params.put("userId",    UserDataManager.getIns().getUserId());
                params.put("channelId", UserDataManager.getIns().getChannelID());
                params.put("action",    isFrozen?"1":"0");
                params.put("timestamp", timestamp);
                params.put("sign",      md5(GetParamString(params) + timestamp));

                // ticket is put after sign, so it is sent in the query but is not part of the
                // signed string.
                params.put("ticket",    UserDataManager.getIns().getUserTicket());

                heads.put("Accept", "application/json");
                heads.put("Content-Type", "application/json");
                new HttpReq(url, params, heads, emitter).get();
            }})
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Lists VPN servers for a channel and region; regionId is turned into text because getHttp
     * casts every value to String.
     */
    @Override
    public Observable<String> getVpnServerList(final String channelID, final int regionId)
    {
        return (Observable.create(new ObservableOnSubscribe<String>()
                {
                    @Override
                    public void subscribe(ObservableEmitter<String> emitter) throws Exception
                    {
                        String url = DomainConfig.getSpeedDomain() + "/openapi/speedup/mg/getVpnList.do";
                        Map<String, Object> params = new TreeMap<>();
                        Map<String, String> heads = new HashMap<>();
                        String timestamp = String.format("%d", System.currentTimeMillis());

                        params.put("channelId", channelID);
                        params.put("classify", CLASSIFY);
                        params.put("regionId", String.valueOf(regionId));
                        params.put("timestamp", timestamp);
                        params.put("sign", md5(GetParamString(params) + timestamp));
                        heads.put("Accept", "application/json");
                        heads.put("Content-Type", "application/json");
                        new HttpReq(url, params, heads, emitter).get();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Creates an order for one unit of productId; the local MAC and the fixed client and barEnv
     * values are part of the signed set.
     */
    @Override
    public Observable<String> getOrder(
            final String channelID,
            final String userID,
            final long productId,
            final int nPayWay)
    {
        return (Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                String url = DomainConfig.getUserCenterDomain() + "/api/mg/order";
                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads = new HashMap<>();
                String timestamp = String.format("%d", System.currentTimeMillis());

                params.put("userId",    userID);
                params.put("productId", String.valueOf(productId));
                params.put("count",     String.valueOf(1));
                params.put("channelId", channelID);
                params.put("client",    "4");
                // nPayWay 1 maps to payType 21; any other value, including 0 or a negative one,
                // maps to 22.
                if (nPayWay == 1) {
                    params.put("payType", "21");
                }
                else {
                    params.put("payType", "22");
                }

                params.put("localMac",  UserDataManager.getIns().getMac());
                params.put("barEnv",    "12");

                params.put("timestamp", timestamp);
                params.put("sign",      md5(GetParamString(params) + timestamp));

                heads.put("Accept",       "application/json");
                heads.put("Content-Type", "application/json");
                new HttpReq(url, params, heads, emitter).get();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Posts feedback as a JSON report to a fixed reporting host instead of a configured domain; it
     * carries no sign.
     */
    @Override
    public Observable<String> commitSuggest(
            final String userId,
            final String userPhone,
            final String suggest)
    {
        return (Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads = new HashMap<>();
                String timestamp = String.format("%d", System.currentTimeMillis());
                // The body has the shape {type, para:[{mq, data:[node]}]}. node holds the fields,
                // datas wraps node, row names the queue, and paras wraps row.
                JSONObject root = new JSONObject();
                JSONObject row = new JSONObject();
                JSONObject node = new JSONObject();
                JSONObject item = new JSONObject();
                JSONArray paras = new JSONArray();
                JSONArray datas = new JSONArray();

                root.put("type", "object");
                node.put("gid", "");
                node.put("mac", UserDataManager.getIns().getMac());
                node.put("pcname", userId);
                node.put("bootid", "");
                node.put("env", "android");
                node.put("cash", "");
                node.put("channelid", UserDataManager.getIns().getChannelID());
                node.put("gameid", "");
                node.put("nodeid", "");
                // version is read from UpdateModal.mVersionName as it stands when the request is
                // sent.
                node.put("version", UpdateModal.mVersionName);
                node.put("type", "加速相关");
                node.put("contact", userPhone);
                node.put("details", suggest);
                node.put("location", "");
                datas.put(node);
                row.put("mq", "ac_feedback");
                row.put("data", datas);
                paras.put(row);
                root.put("para", paras);

                // postJsonHttp reads only this data entry and sends the string as the whole
                // request body.
                params.put("data", root.toString());

                heads.put("Accept", "application/json");
                heads.put("Content-Type", "application/json");

                // The JSON body goes to a fixed reporting address rather than a DomainConfig host,
                // and its reply is emitted like any other call's.
                new HttpReq("http://report.example:8888/?opt=put&type=json", params, heads, emitter).post(DATA_TYPE_JSON);
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()));
    }


    /**
     * Posts feedback with attached images to the speed server as a multipart form.
     */
    @Override
    public Observable<String> commitSuggest(
            final String userId,
            final String userPhone,
            final String call_phone,
            final String tag,
            final String suggest,
            final List<AlbumListAdapter.PhotoData> photoDataList)
    {
        return (Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                String url = DomainConfig.getSpeedDomain() + "/openapi/speedup/mg/mgSuggest.do";
                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads = new HashMap<>();
                String timestamp = String.format("%d", System.currentTimeMillis());

                // Empty optional fields are left out of the map, so they are neither sent nor
                // signed.
                if (!TextUtils.isEmpty(userId))
                    params.put("userId", userId);

                if (!TextUtils.isEmpty(userPhone))
                    params.put("mobile", userPhone);

                params.put("mobileType", "1");
                // trim() throws on a null suggest; because this runs inside subscribe, the
                // exception reaches the subscriber as onError.
                params.put("content", suggest.trim());
                params.put("tag", tag);
                if (!TextUtils.isEmpty(call_phone))
                    params.put("contactsPhone", call_phone);
                params.put("timestamp", timestamp);
                params.put("sign", md5(GetParamString(params) + timestamp));
                // The photo list goes in after sign because GetParamString casts every value to
                // String and would throw on a List. postStreamHttp skips this non-String entry
                // when it adds text parts and reads it back by the data key.
                params.put("data", photoDataList);

                heads.put("Content-Type", "multipart/form-data");
                new HttpReq(url, params, heads, emitter).post(DATA_TYPE_STREAM);
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Reports a login event to the same reporting host as commitSuggest, in the same envelope but
     * queued under uc_login_info.
     */
    @Override
    public Observable<String> reportLogin(
            final String userId,
            final String extra)
    {
        return (Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception
            {
                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads  = new HashMap<>();
                String timestamp           = String.format("%d", System.currentTimeMillis());
                JSONObject root            = new JSONObject();
                JSONObject row             = new JSONObject();
                JSONObject node            = new JSONObject();
                JSONObject item            = new JSONObject();
                JSONArray paras            = new JSONArray();
                JSONArray datas            = new JSONArray();

                root.put("type", "object");
                node.put("gid", "");
                node.put("mac", UserDataManager.getIns().getMac());
                node.put("pcname", userId);
                node.put("bootid", "");
                node.put("os_type", 3);
                node.put("os_ver", "1.2.1.2");
                node.put("dev_id", "");
                node.put("dev_uuid", MainActivity.DEVICE_ID);
                node.put("dev_type", 1);
                node.put("ua", "");
                String addr = getIp(false);
                node.put("client_ip", (addr == null)?"0.0.0.0":addr);
                node.put("uid", userId);
                node.put("pid", UserDataManager.getIns().getChannelID());
                node.put("qtd", "");
                node.put("business", "fmspeedup");
                node.put("business_type", "speedup_app");
                node.put("attr", "");
                node.put("attr_value", "");
                node.put("attr_ext", "");
                node.put("action_type", 1);
                node.put("uid_type", 4);
                node.put("login_type", 1);
                node.put("show_url", "");
                node.put("refer_url", "");
                node.put("source_page", "");
                node.put("company_code", "");
                node.put("app_code", "130001");
                node.put("sdk_ver", "");
                node.put("remark_ext", "");
                // send_time is epoch milliseconds stored as a number, unlike the string timestamps
                // used in the signed calls.
                node.put("send_time", System.currentTimeMillis());
                datas.put(node);
                row.put("mq", "uc_login_info");
                row.put("data", datas);
                paras.put(row);
                root.put("para", paras);
                params.put("data", root.toString());

                heads.put("Accept", "application/json");
                heads.put("Content-Type", "application/json");
                new HttpReq("http://report.example:8888/?opt=put&type=json", params, heads, emitter).post(DATA_TYPE_JSON);
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Fetches guide text for a device model on a channel; belong and appType are fixed values
     * inside the signed set.
     */
    @Override
    public Observable<String> getModelGuideText(
            final String channelID,
            final String model)
    {
        return (Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                String url = DomainConfig.getSpeedDomain() + "/openapi/speedup/mg/getModel";
                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads  = new HashMap<>();

                String timestamp = String.format("%d", System.currentTimeMillis());
                params.put("channelId",channelID);
                params.put("belong","1");
                params.put("model",model);
                params.put("appType","2");
                params.put("timestamp",timestamp);
                params.put("sign",md5(GetParamString(params) + timestamp));

                heads.put("Accept", "application/json");
                heads.put("Content-Type", "application/json");

                new HttpReq(url, params, heads, emitter).get();

            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Redeems a code for a user on a channel through the user-centre auth path.
     */
    @Override
    public Observable<String> convertCode(final String code, final String channelID, final String userId)
    {
        return (Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                String url = DomainConfig.getUserCenterDomain() + "/api/mg/auth";
                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads  = new HashMap<>();
                String timestamp = String.format("%d", System.currentTimeMillis());

                params.put("code",       code);
                params.put("userId",     userId);
                params.put("channelId",  channelID);
                params.put("timestamp",  timestamp);
                params.put("sign",       md5(GetParamString(params) + timestamp));

                heads.put("Accept"      , "application/json");
                heads.put("Content-Type", "application/json");

                new HttpReq(url, params, heads, emitter).get();
            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Records an event of the given type together with the app version and the MAC. It is not
     * signed, and its path sits at the domain root rather than under /api/mg.
     */
    @Override
    public Observable<String> uploadRecord(final String channelID, final String type, final String userId)
    {
        return (Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                String url = DomainConfig.getUserCenterDomain() + "/uploadRecord";

                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads  = new HashMap<>();
                // This timestamp is local wall-clock text in yyyyMMddHHmmss form, 14 digits, not
                // milliseconds.
                SimpleDateFormat sdf       = new SimpleDateFormat("yyyyMMddHHmmss");
                String timestamp           = sdf.format(new Date());

                params.put("channelId", channelID);
                params.put("refference","android");
                params.put("localMac",  UserDataManager.getIns().getMac());
                params.put("type",      type);
                params.put("userId",    userId);
                params.put("ver",       BuildConfig.VERSION_NAME);
                params.put("timestamp", timestamp);

                heads.put("Accept"      , "application/json");
                heads.put("Content-Type", "application/json");

                new HttpReq(url, params, heads, emitter).get();
            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Posts a game adaptation message as a form. The signature uses the date-formatted timestamp
     * T, so gameId 7 signs gameId=7&timestamp=T followed by T.
     */
    @Override
    public Observable<String> uploadSpeedInfo(final int game_id, final String msg)
    {
        return (Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                String url = DomainConfig.getSpeedDomain() + "/openapi/tools/uploadGameAdapt";

                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads  = new HashMap<>();
                SimpleDateFormat sdf       = new SimpleDateFormat("yyyyMMddHHmmss");
                String timestamp           = sdf.format(new Date());

                params.put("gameId",     String.format("%d", game_id));
                params.put("timestamp",  timestamp);
                params.put("sign",       md5(GetParamString(params) + timestamp));
                // content is added after sign, so the free-text message is sent in the form but is
                // not signed.
                params.put("content",    msg);

                heads.put("Accept"      , "application/json");
                heads.put("Content-Type", "application/json");

                // The form is built from every entry in the map, so every value, content included,
                // must be a String.
                new HttpReq(url, params, heads, emitter).post(DATA_TYPE_FORM);
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Exchanges an OAuth code for an access token. The host comes from the fmspeed.server system
     * property with a fixed default, and no sign or headers are sent.
     */
    @Override
    public Observable<String> getWxAccessToken(
            final String appid,
            final String secret,
            final String code)
    {
        return (Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {

                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads = new HashMap<>();

                params.put("appid", appid);
                params.put("secret", secret);
                params.put("code", code);
                params.put("grant_type", "authorization_code");

                new HttpReq(System.getProperty("fmspeed.server", "https://api.weixin.qq.com") + "/sns/oauth2/access_token", params, heads, emitter).get();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Renews an access token with a refresh token, using the same host selection as
     * getWxAccessToken.
     */
    @Override
    public Observable<String> refreshWxAccessToken(
            final String appid,
            final String token)
    {
        return (Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {

                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads = new HashMap<>();

                params.put("appid", appid);
                params.put("refresh_token", token);
                params.put("grant_type", "refresh_token");

                new HttpReq(System.getProperty("fmspeed.server", "https://api.weixin.qq.com") + "/sns/oauth2/refresh_token", params, heads, emitter).get();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Fetches profile data for an openid with its access token; the parameters go out as a query
     * string in key order, access_token then openid.
     */
    @Override
    public Observable<String> getWxUserInfo(
            final String openid,
            final String access_token)
    {
        return (Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {

                Map<String, Object> params = new TreeMap<>();
                Map<String, String> heads = new HashMap<>();

                params.put("access_token", access_token);
                params.put("openid", openid);

                new HttpReq(System.getProperty("fmspeed.server", "https://api.weixin.qq.com") + "/sns/userinfo", params, heads, emitter).get();
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread()));
    }

    /**
     * Holds one request's URL, parameters, headers and emitter, and turns the outcome into an
     * emitter signal: onNext with the body text, or onError with a JSON message.
     */
    private static class HttpReq
    {
        private String url                              = null;
        private Map<String,Object>      params          = null;
        private Map<String,String>      headers         = null;
        /**
         * May be null; every emit checks for this, so the class can also be used for its return
         * value alone.
         */
        ObservableEmitter<String> emitter               = null;

        HttpReq(String path, Map<String,Object> params, Map<String,String> heads, ObservableEmitter<String> emitter)
        {
            this.url    = path;
            this.params = params;
            this.headers= heads;
            this.emitter= emitter;
        }

        /**
         * Chooses the body encoding from type. The body is emitted for any HTTP status, because
         * okhttp returns error responses normally; only failures to reach the server land in the
         * catch.
         */
        String post(int type) throws JSONException
        {
            String result = null;
            try
            {
                ResponseBody rsp = null;
                switch (type)
                {
                    case DATA_TYPE_JSON:
                        // JSON mode reads only params' data entry, which must be a String; every
                        // other entry is ignored.
                        rsp = postJsonHttp(url, (String) params.get("data"), headers);
                        break;
                    case DATA_TYPE_FORM:
                        rsp = posFormtHttp(url, params, headers);
                        break;
                    case DATA_TYPE_STREAM:
                        rsp = postStreamHttp(url, params, headers);
                        break;
                }

                // rsp is null when type matched no case, so an unknown type reports the same
                // generic error as a missing body.
                if (rsp != null)
                {
                    /*
                     * 该方法只能调用一次
                     * */
                    result = rsp.string();
                    // Only onNext is sent on success; completion is not signalled here.
                    if (emitter != null)
                        emitter.onNext(result);
                    rsp.close();
                }
                else
                {
                    // A missing body becomes an error whose message is this JSON text: code -1,
                    // with the network-error text under both msg and message.
                    JSONObject node = new JSONObject();
                    node.put("code", -1);
                    node.put("result", false);
                    node.put("msg", "网络请求异常");
                    node.put("message", "网络请求异常");
                    node.put("data", new JSONObject());
                    if (emitter != null)
                        emitter.onError(new Throwable(node.toString()));
                }
            }
            catch (Exception e)
            {
                JSONObject node = new JSONObject();
                // A resolution failure gets code -1 and a domain-resolution message. Putting a
                // null value removes the key in Android's org.json, so this reply has no data
                // field.
                if (e instanceof UnknownHostException)
                {
                    node.put("code", -1);
                    node.put("result", false);
                    node.put("msg", "域名解析异常");
                    node.put("message", "域名解析异常");
                    node.put("data", null);
                }
                else if (e instanceof SocketTimeoutException || e instanceof ConnectException)
                {
                    // Timeouts and refused connections share code -1001 and a connection-timeout
                    // message, so callers can tell them apart from other failures by code.
                    node.put("code", -1001);
                    node.put("result", false);
                    node.put("info", "连接超时");
                    node.put("message", "连接超时");
                    node.put("data", new JSONObject());
                }
                else
                {
                    // Any other exception, including a ClassCastException from a non-String value,
                    // passes its own message through under info and message.
                    node.put("code", -1);
                    node.put("result", false);
                    node.put("info", e.getMessage());
                    node.put("message", e.getMessage());
                    node.put("data", new JSONObject());
                }

                if (emitter != null)
                    emitter.onError(new Throwable(node.toString()));
            }

            // Returns the body text on success and null on any failure; the callers in this class
            // ignore it.
            return  result;
        }

        /**
         * Works like post but always sends a GET built by getHttp. Its null-body branch uses info
         * instead of msg and leaves data out; its catch branches match post's, except that a
         * resolution failure keeps an empty data object.
         */
        String get() throws JSONException
        {
            String result = null;
            try
            {
                // Any exception from building or sending the request, including a failed cast of a
                // parameter value, lands in the catch below.
                ResponseBody rsp = getHttp(url, params ,headers);
                if (rsp != null)
                {
                    result = rsp.string();
                    if (emitter != null)
                        emitter.onNext(result);
                    // The body is closed after emitting, so the subscriber only ever gets the
                    // text, never the stream.
                    rsp.close();
                }
                else
                {
                    JSONObject node = new JSONObject();
                    node.put("code",    -1);
                    node.put("result",  false);
                    node.put("info",    "网络请求异常");
                    node.put("message", "网络请求异常");
                    node.put("data",    null);
                    if (emitter != null)
                        emitter.onError(new Throwable(node.toString()));
                }
            }
            catch (Exception e)
            {
                JSONObject node = new JSONObject();
                if (e instanceof UnknownHostException)
                {
                    node.put("code", -1);
                    node.put("result", false);
                    node.put("info", "域名解析异常");
                    node.put("message", "域名解析异常");
                    node.put("data", new JSONObject());
                }
                else if (e instanceof SocketTimeoutException || e instanceof ConnectException)
                {
                    node.put("code", -1001);
                    node.put("result", false);
                    node.put("info", "连接超时");
                    node.put("message", "连接超时");
                    node.put("data", new JSONObject());
                }
                else
                {
                    node.put("code", -1);
                    node.put("result", false);
                    node.put("info", e.getMessage());
                    node.put("message", e.getMessage());
                    node.put("data", new JSONObject());
                }

                if (emitter != null)
                    emitter.onError(new Throwable(node.toString()));
            }

            return  result;
        }
    }


    //网络接口实现
    public final static int DATA_TYPE_JSON     = 0;
    /**
     * Form mode posts every parameter as a urlencoded field.
     */
    public final static int DATA_TYPE_FORM     = 1;
    /**
     * Stream mode builds a multipart body from the String entries as text fields, plus one file
     * part per entry in the data list.
     */
    public final static int DATA_TYPE_STREAM   = 2;


    //form post请求类型
    private static okhttp3.ResponseBody posFormtHttp(String url, Map<String,Object> params, Map<String,String> headers) throws Exception
    {
        // Each value is cast to String, so a non-String value throws ClassCastException before any
        // request is made.
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()){
            formBuilder.add(entry.getKey(), (String)entry.getValue());
        }

        // Headers are added with addHeader, so a key already present gets a second value instead
        // of being replaced.
        Request.Builder builder = new Request.Builder().url(url.toString()).post(formBuilder.build());
        for (Map.Entry<String, String> entry : headers.entrySet()){
            builder.addHeader(entry.getKey(), entry.getValue());
        }

        Request request = builder.build();
        try
        {
            // execute() blocks the calling thread and throws only on transport failures. The body
            // is returned unread, and HttpReq reads it once and closes it.
            Response response = HttpUtil.getHttpClient().newCall(request).execute();
            return response.body();
        }
        catch (Exception e)
        {
            Log.i("NetWorkModel", String.format("posFormtHttp url->%s exception->%s", url, e.getMessage()));
            // Rethrowing lets HttpReq map the exception type to an error code.
            throw e;
        }
    }

    //json post请求类型
    private static okhttp3.ResponseBody postJsonHttp(String url, String jsonData, Map<String,String> headers) throws Exception
    {
        // The string is sent unchanged as the body, with media type application/json.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonData);
        Request.Builder builder = new Request.Builder().url(url.toString()).post(body);
        for (Map.Entry<String, String> entry : headers.entrySet())
        {
            builder.addHeader(entry.getKey(), entry.getValue());
        }

        Request request = builder.build();
        try
        {
            Response response = HttpUtil.getHttpClient().newCall(request).execute();
            return response.body();
        }
        catch (Exception e)
        {
            Log.i("NetWorkModel", String.format("postHttp url->%s exception->%s", url, e.getMessage()));
            throw e;
        }
    }

    //文件流上传
    private static okhttp3.ResponseBody postStreamHttp(String url, Map<String,Object> params, Map<String,String> headers) throws Exception
    {
        File file = null;
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        // Only String values become text parts, which keeps the photo list under data out of them.
        for (Map.Entry<String, Object> entry : params.entrySet())
        {
            if (entry.getValue() instanceof String)
                builder.addFormDataPart(entry.getKey(), (String)entry.getValue());
        }

        // Unchecked cast: the data entry must be a List of PhotoData or absent, and each entry's
        // _path must name a file that can be read when the body is written.
        List<AlbumListAdapter.PhotoData> list = (List<AlbumListAdapter.PhotoData>)params.get("data");
        if (list != null)
        {
            for (int i = 0; i < list.size(); i++)
            {
                file = new File(list.get(i)._path);
                // Files become parts named pic0, pic1 and so on in list order, each carrying its
                // URL-encoded file name; two photos give pic0 and pic1.
                builder.addFormDataPart("pic" + String.valueOf(i), URLEncoder.encode(file.getName(), "UTF-8"), RequestBody.create(MediaType.parse("application/octet-stream"), file));
            }
        }

        Request.Builder reqBuilder = new Request.Builder().url(url.toString()).post(builder.build());
        for (Map.Entry<String, String> entry : headers.entrySet()){
            reqBuilder.addHeader(entry.getKey(), entry.getValue());
        }

        Request request = reqBuilder.build();
        try
        {
            Response response = HttpUtil.getHttpClient().newCall(request).execute();
            return response.body();
        }
        catch (Exception e)
        {
            Log.i("NetWorkModel", String.format("postHttp url->%s exception->%s", url, e.getMessage()));
            throw e;
        }
    }

    //get请求
    private static okhttp3.ResponseBody getHttp(String url, Map<String,Object> params, Map<String,String> headers) throws Exception
    {
        // Builds key=value pairs in map order with URL-encoded values: a=1 and b=x y give
        // a=1&b=x+y, because URLEncoder turns a space into a plus.
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet())
        {
            builder.append(entry.getKey())
                    .append("=")
                    .append(URLEncoder.encode((String)entry.getValue(), "UTF-8"))
                    .append("&");
        }
        // The trailing & is removed and the query attached only when at least one pair was added;
        // an empty map leaves the URL without a question mark.
        if (params.size() >= 1)
            builder.deleteCharAt(builder.length()-1);
        if (params.size() >= 1)
            url += ("?" + builder.toString());

        // url now includes the query. A malformed URL makes Request.Builder throw here, and
        // HttpReq's catch reports it.
        Request.Builder reqBuilder = new Request.Builder().url(url.toString());
        for (Map.Entry<String, String> entry : headers.entrySet())
        {
            reqBuilder.addHeader(entry.getKey(), entry.getValue());
        }
        Request request = reqBuilder.build();
        try
        {
            Response response = HttpUtil.getHttpClient().newCall(request).execute();
            return response.body();
        }
        catch (Exception e)
        {
            // the query string may carry secrets and tickets, so only the path is logged
            Log.i("NetWorkModel", String.format("getHttp url->%s exception->%s", url.split("\\?")[0], e.getMessage()));
            throw e;
        }
    }


    /**
     * Builds the string that gets signed. It has the same key=value&... form as the query but
     * keeps raw, unencoded values, so a space stays a space in the signature while it becomes + on
     * the wire. A null value appends the text null.
     */
    public static String GetParamString(Map<String, Object> params)
    {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()){
            builder.append(entry.getKey())
                    .append("=")
                    .append((String)entry.getValue())
                    .append("&");
        }
        if (params.size() >= 1)
            builder.deleteCharAt(builder.length()-1);

        return builder.toString();
    }

    /**
     * Returns the 32-character lowercase hex MD5 digest of the text; null or empty input returns
     * an empty string rather than a digest.
     */
    public static String md5(String string)
    {
        if (TextUtils.isEmpty(string))
        {
            return "";
        }
        MessageDigest md5 = null;
        try
        {
            md5 = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII values are hashed in that
            // encoding.
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes)
            {
                // Masking with 0xff turns a signed byte into 0..255, and single digits get a
                // leading zero: byte -1 gives ff, and byte 10 gives a, padded to 0a.
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1)
                {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;

        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable; the caller then signs with an empty
        // string.
        return "";
    }



    /**
     * Reads the lowest byte first, so 0x0100A8C0 becomes 192.168.0.1. Masking after each shift
     * keeps every octet in 0..255 even when the int is negative.
     */
    public static String int2ip(int ipInt)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    /**
     * Returns the active network's ConnectivityManager type, or 0 when there is no active network
     * or it is not available.
     */
    public static int checkNetType(Context context)
    {
        int netType = 0;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isAvailable())
        {
            netType = networkInfo.getType();
        }

        return netType;
    }

    /**
     * Formats the Wi-Fi connection's address with int2ip; any exception while getting it yields
     * null.
     */
    public static String getWifiIpAddress(Context context)
    {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            String ip = int2ip(ipAddress);
            return ip;
        } catch (Exception e) {
            return null;
        }
    }

    // 获取移动网络ip
    public static String getGPRSIpAddress() {
        // Returns the first non-loopback address of any interface in enumeration order, which may
        // be an IPv6 address or belong to a non-mobile interface. Returns null when none is found
        // or the listing fails.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ipaddress = inetAddress.getHostAddress().toString();
                        return ipaddress;
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * The field is static, so an address found by one call is shared by all later callers until a
     * forced refresh.
     */
    static String _local_ip = null;
    public static String getIp(boolean bForce)
    {
        // Recomputed only when nothing is cached or bForce is true; if neither branch below
        // matches, the field keeps its old value, which may be null.
        if (_local_ip == null || bForce)
        {
            int net_type = checkNetType(RocketApp.getAppContext());
            // Wi-Fi is tested first and read through WifiManager. The second test applies the same
            // TYPE_WIFI mask and compares the result with TYPE_MOBILE; when that matches, the
            // network interfaces are scanned instead.
            if ((net_type & NetStatuInfo.TYPE_WIFI) == NetStatuInfo.TYPE_WIFI)
                _local_ip = getWifiIpAddress(RocketApp.getAppContext());
            else if ((net_type & NetStatuInfo.TYPE_WIFI) == NetStatuInfo.TYPE_MOBILE)
                _local_ip = getGPRSIpAddress();
        }

        return _local_ip;
    }

}
