/*
 * Holds constants shared across the app: app identifiers and keys for debug and release builds,
 * package and app tags, size units, paging defaults, HTTP and payment status codes, library and
 * FTP error codes, broadcast action and extra names, and notification ids. The paging sizes are
 * static but not final, so they can be reassigned at runtime, and every reader then sees the new
 * value.
 */
package com.base.util;

public class ValvaviaConst {

    public static final String YLYCORE_APPID = "cloud_api";
    public static final String NOMAC = "00:00:00:00:00:00";//默认Mac地址

    /**
     * UMeng参数
     */
    public static final String UMENG_BITQIU_CHANNEL = "VALVAVIA";//渠道
    public static final String UMENG_UAPP_BITQIU_APPKEY = "YOUR_UMENG_UAPP_APPKEY";//友盟uapp appkey
    public static final String UMENG_UPUSH_BITQIU_APPKEY = "YOUR_UMENG_UPUSH_APPKEY";//友盟upush appkey


    /**
     * 主包名
     */
    public static final String PACKAGE_PAN = "com.bitqiu.pan";//包名

    /**
     * bitqiu
     **/
    //配置文件
    public static final String VALVAVIA_APPID_DEBUG = "YOUR_VALVAVIA_APPID_DEBUG";

    //正式配置文件
    public static final String VALVAVIA_APPID_RELEASE = "YOUR_VALVAVIA_APPID_RELEASE";

    //测试
    public static final String VALVAVIA_APP_SECRET_DEBUG = "YOUR_VALVAVIA_APP_SECRET_DEBUG";
    //正式
    public static final String VALVAVIA_APP_SECRET_RELEASE = "YOUR_VALVAVIA_APP_SECRET_RELEASE";


    /**
     * bitqiutv
     ******/
    //配置文件
    public static final String TV_APPID_DEBUG = "YOUR_TV_APPID_DEBUG";
    //测试
    public static final String TV_APP_SECRET_DEBUG = "YOUR_TV_APP_SECRET_DEBUG";

    //正式配置文件
    public static final String TV_APPID_RELEASE = "YOUR_TV_APPID_RELEASE";

    //正式
    public static final String TV_APP_SECRET_RELEASE = "YOUR_TV_APP_SECRET_RELEASE";

    /**文件大小单位*/
    public static final long SIZE_KB = 1024;
    /**
     * These are 1024 squared and 1024 cubed, matching SIZE_KB at 1024.
     */
    public static final long SIZE_MB = 1048576;
    public static final long SIZE_GB = 1073741824;

    public static int PAGE_SIZE_TYPE_PHOTO = 40;

    /**应用标识**/
    public static final String APPTAG_BITQIU = "bitqiu";
    public static final String APPTAG_BITQIUTV = "bitqiutv";

    /**
     * Not final, so a change here affects every later read of the page index or page size anywhere
     * in the app.
     */
    public static int PAGE_INDEX_REFRESH = 1;
    public static int PAGE_SIZE = 20;
    public static final String TAG_TEST1 = "TAG_TEST1";

    public static final int INVALID_VALUE = -1;
    public static final int HTTP_RESPONSE_SUCC_STATE = 200;//服务器正常返回状态

    //发起支付状态
    public static final int PAY_SUCCESS = 0;
    public static final int PAY_FAILED = 1;

    //200：请求已成功，请求所希望的响应头或数据体将随此响应返回。
    //400：服务器不理解请求的语法
    //401：无authentication token
    //500：服务器遇到了一个未曾预料的状况，导致了它无法完成对请求的处理。
    public static final int HTTP_RESPONSE_INVALID_REQUEST = 400;
    public static final int HTTP_RESPONSE_REQUEST_WITHOUT_AUTH = 401;
    public static final int HTTP_RESPONSE_SERVER_ERROR = 500;
    public static final int HTTP_RESPONSE_NOT_IMPLEMENTED_STATE = 501;


    public static final int TIME_INTERVAL = 1000;//周期

    /*调用libBHU 方法状态码*/
    public static final int BHU_OK = 0;
    public static final int BHU_FAIL = -1;

    public static final String BROADCAST_ACTION_PAY = "BROADCAST_ACTION_PAY";//支付广播
    public static final String EXTRA_PAY_STATE = "EXTRA_PAY_STATE";//支付状态

    //FTP下载返回错误码类型
    public static final int FTP_UPLOADFILE_UNEXIT = 10000;
    /**
     * The FTP codes run from 10000 to 10003, outside the HTTP status values defined above, so the
     * two sets cannot collide.
     */
    public static final int FTP_DOWNLOAD_FILESIZE_TOOBIG = 10001;
    public static final int FTP_NETCONNECT_TIMEOUT = 10002;
    public static final int FTP_STOP_TEST = 10003;


    public static final int BHU_PROGRESS_COMPLETE = 100;

    /*应用通知类型值*/
    public static final int NOTIFICATION_DOWNLOAD_ID = 0x1110;//下载通知ID
    /**
     * Ids 0x1110 to 0x1112 (4368 to 4370) must stay distinct, because posting a notification with
     * an id already shown replaces that notification.
     */
    public static final int NOTIFICATION_UPLOAD_ID = 0x1111;//上传通知ID
    public static final int NOTIFICATION_AUDIO_ID = 0x1112;//音乐id
    public static final String NOTIFICATION_CHANNEL_ID_AUDIO_PLAYER = "audio_player";//通知id
}
