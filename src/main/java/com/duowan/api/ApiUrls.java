package com.duowan.api;

public class ApiUrls {
    /**
     * Read only while the host constants below are initialised, so it must be true before the
     * class loads; setting it later leaves gameHost and appsHost unchanged.
     */
    public static boolean useDevServer = false;

    /**
     * If the system property dwegame.games.host is set, its value becomes the host; if not,
     * useDevServer picks the default, and false gives games.example.
     */
    public static final String gameHost = System.getProperty("dwegame.games.host", useDevServer ? "games.dev.example" : "games.example");
    /**
     * Reads the same property as gameHost, so setting that property points both hosts at one
     * server; the two defaults differ only when it is unset.
     */
    public static final String appsHost = System.getProperty("dwegame.games.host", useDevServer ? "apps.dev.example" : "apps.example");
    public static final int version = 52;
    public static final String appId = "dwegame";

    public static final String gameBaseUrl = "http://" + gameHost + "/";
    public static final String appsBaseUrl = "http://" + appsHost + "/";

    public static final String eventListUrl = gameBaseUrl + "index.php?r=event/getlist";
    public static final String gameListUrl = gameBaseUrl + "index.php?r=event/getgamelist";

    // apps host
    public static final String vchannelUpdateUrl = appsBaseUrl + "index.php?r=vchannel/Update";

    public static final String registerUserUrl = gameBaseUrl + "index.php?r=user/registeruser";
    public static final String userInfoUrl = gameBaseUrl + "index.php?r=user/getuserinfo";
    public static final String isRegisterUrl = gameBaseUrl + "index.php?r=user/isregister";

    public static final String modifyFieldInfoUrl = gameBaseUrl + "index.php?r=user/modifyfieldinfo";
    public static final String messageListUrl = gameBaseUrl + "index.php?r=user/getmessagelist";
    public static final String modifyConsigneeInfoUrl = gameBaseUrl + "index.php?r=user/modifyconsigneeinfo";

    public static final String loginSuccessfulUrl = gameBaseUrl + "index.php?r=user/loginsuccessful";
    public static final String shareSuccessfulUrl = gameBaseUrl + "index.php?r=user/sharesuccessful";
    public static final String commentSuccessfulUrl = gameBaseUrl + "index.php?r=user/commentsuccessful";

    public static final String logoutUrl = gameBaseUrl + "index.php?r=user/logout";
    public static final String readMessageUrl = gameBaseUrl + "index.php?r=user/readmessage";

    public static final String collectUrl = gameBaseUrl + "index.php?r=user/collect";
    public static final String deleteCollectUrl = gameBaseUrl + "index.php?r=user/deleteCollect";
    public static final String addCollectUrl = gameBaseUrl + "index.php?r=user/AddCollect";
    public static final String isCollectedUrl = gameBaseUrl + "index.php?r=user/isCollected";

    public static final String bettedMatchListUrl = gameBaseUrl + "index.php?r=match/bettedmatchlist";
    public static final String eventDetailUrl = gameBaseUrl + "index.php?r=event/detail";
    public static final String matchDetailUrl = gameBaseUrl + "index.php?r=match/detail";
    public static final String mallIndexUrl = gameBaseUrl + "index.php?r=mall/index";
    public static final String taskListUrl = gameBaseUrl + "index.php?r=user/tasklist";
    public static final String exchangeOrderListUrl = gameBaseUrl + "index.php?r=user/exchangeorderlist";


    // apps
    public static final String appCodeUrl = appsBaseUrl + "index.php?r=news/appcode";
    public static final String picInfoUrl = appsBaseUrl + "index.php?r=comment/PicInfo";
    public static final String commentUrl = appsBaseUrl + "index.php?r=comment/comment";
    public static final String commentAddUrl = appsBaseUrl + "index.php?r=comment/add";
    public static final String commentSupportUrl = appsBaseUrl + "index.php?r=comment/support";
    public static final String commentReplyUrl = appsBaseUrl + "index.php?r=comment/reply";

}
