/*
 * Holds the app-wide constants: the service endpoint addresses, the cache directory, validation
 * patterns, a limit, a service phone value, and two enums. The enums pair each order status and
 * each payment method with a lowercase string value. Every field is a literal, so other classes
 * read these values directly. Each endpoint is written out in full rather than built from
 * BASE_URL, so changing the host means editing every entry.
 */
package com.vellefen.washcar.owner.android.common;

public class Constants {

    public static final String UPDATE_VERSION = "https://service.example/android/washcar_owner.xml";    // 版本信息更新地址
    /**
     * A relative path with no leading slash that ends in a slash, so a file name can be appended
     * directly.
     */
    public static final String THUM_CACHE_PATH = ".washcar/cache/"; // 缓存存储目录


    /**
     * Each constant carries the lowercase string that getValue returns. HistoryOrderService
     * reports a successful cancellation with CANCEL_ORDER and uses INVALID as its failure signal,
     * so INVALID also serves as a marker that is not a real status.
     */
    public enum OrderStatus {           // 订单状态

        INVALID("invalid"),
        WAIT_PAY("wait_pay"),
        WAIT_ARRANGE("wait_arrange"),
        ALREADY_ARRANGE("already_arrange"),
        WASH_FINISH("wash_finish"),
        CANCEL_ORDER("cancel_order"),
        COMPLAINT("complaint"),
        WAIT_SETTLE_ACCOUNTS("wait_settle_accounts"),
        ALREADY_SETTLE_ACCOUNTS("already_settle_accounts"),
        ALREADY_REFUND("already_refund");


        private final String value;

        private OrderStatus(String val) {
            this.value = val;
        }

        public String getValue() {
            return value;
        }
    }

    public enum PayType {               // 支付方式

        ALIPAY ("alipay"),              // 支付宝支付
        BALANCE ("balance"),            // 余额支付
        OFFLINE ("offline");            // 线下支付

        private final String value;

        private PayType(String val) {
            this.value = val;
        }

        public String getValue() {
            return value;
        }
    }

    public static final String APPID = "washcar";     // APPID
    /**
     * Matches exactly 11 characters: a leading 1, a second character from the bracketed set, then
     * nine digits.
     */
    public static final String mobileExpression = "^1[3|4|5|8]{1}[0-9]{9}$";    // 手机号验证表达式
    /**
     * Matches exactly seven characters: one province character from the bracketed set, one
     * uppercase letter, then five characters that are each an uppercase letter, a digit or an
     * underscore. For example, 京A12345 passes, while a plate with lowercase letters or with only
     * six characters fails.
     */
    public static final String regExpression = "^[皖|京|渝|闽|甘|粤|桂|黔|琼|冀|豫|黑|鄂|湘|吉|苏|赣|辽|蒙|宁|青|鲁|晋|陕|沪|川|津|藏|新|滇|浙]{1}[A-Z]{1}[A-Z_0-9]{5}$";    // 汽车车牌号验证表达式

    public static final int maxAdds = 5;                                        // 投诉时可添加图片的最大张数
    public static final String BASE_URL = "https://service.example/washcar/";      // app服务器地址

    public static final String USERLOGIN_URL = "https://service.example/washcar/mobile/user/userLogin";     // 账号认证地址
    public static final String GETKEY_URL = "https://service.example/washcar/mobile/userOrder/requestParams";       // 获取密钥地址
    public static final String MODIFYMOBILE_URL = "https://service.example/washcar/mobile/user/rebindUserInfo";     // 修改用户绑定手机号的地址
    public static final String MODIFYCAR_URL = "https://service.example/washcar/mobile/user/updateCarProperty";     // 修改街车归属地参数地址
    public static final String MODIFYUSERINFO_URL = "https://service.example/washcar/mobile/user/setting";          // 修改用户信息的地址
    public static final String MODIFYPOSITION_URL = "https://service.example/washcar/mobile/user/updateCarStopPosition";     // 修改车辆停放位置信息的地址
    public static final String GETVALIDCODE_URL = "https://service.example/washcar/mobile/user/sendValidCode";      // 获取验证码的地址
    public static final String COMMITORDER_URL = "https://service.example/washcar/mobile/userOrder/reserve";        // 下单服务
    public static final String HISTORYORDER_URL = "https://service.example/washcar/mobile/userOrder/history";       // 获取历史订单列表
    public static final String PAYORDER_URL = "https://service.example/washcar/mobile/userOrder/pay";               // 支付服务
    public static final String USERINFO_URL = "https://service.example/washcar/mobile/user/userAccountInfo";        // 获取用户信息
    public static final String SERVICECONTENT_URL = "https://service.example/washcar/system/getServiceContent";     // 获取服务内容
    public static final String CITIES_URL = "https://service.example/washcar/system/citys";                          // 获取城市信息
    public static final String DISTRICTES_URL = "https://service.example/washcar/system/districts";                  // 获取地区信息
    public static final String COMMUNITIES_URL = "https://service.example/washcar/system/communitys";                // 获取小区信息
    public static final String GETSERVICETIME_URL = "https://service.example/washcar/mobile/userOrder/scheduledTime";    // 获取可预约的时间
    public static final String ORDERDETAIL_URL = "https://service.example/washcar/mobile/userOrder/orderDetail";        // 获取订单详细信息
    public static final String CANCELORDER_URL = "https://service.example/washcar/mobile/userOrder/cancelOrder";        // 取消订单
    /**
     * A host root with no service path, unlike the other addresses here, so callers must append
     * the full path themselves.
     */
    public static final String FASTDFS_IMAGE_URL = "https://service.example/";   // fastdfs的地址
    public static final String COMMENT_URL = "https://service.example/washcar/mobile/userOrder/evaluation";         // 评论
    public static final String COMPLAINT_URL = "https://service.example/washcar/mobile/userOrder/complaint";        // 投诉
    public static final String SERVICETIME_URL = "https://service.example/washcar/system/systemTime";               // 获取服务器时间
    public static final String GETSERVICEITEM_URL = "https://service.example/washcar/mobile/userOrder/serviceItems";// 获取服务内容
    public static final String LOGINQUICK_URL = "https://service.example/washcar/mobile/user/userQuickLogin";       // user quick login

    /**
     * Points to a static HTML page rather than a mobile API call, even though its comment matches
     * the SERVICECONTENT_URL and GETSERVICEITEM_URL entries.
     */
    public static final String SERVICEPAGE_URL = "https://service.example/washcar/page/html/serviceDesc.html";      // 获取服务内容
    public static final String serviceTel = "4001234567";        // 客服

}
