/*
 * Holds the SDK's string constants as static final fields. Most are stored with each ASCII letter
 * rotated 13 places and turned into readable text by decrypt while the class is initialized. The
 * others, including a few preference keys and the option names near the end, are plain literals
 * used as written. The option names are the tokens SessionAsset.hasOption looks for in a
 * comma-separated options string. No field here changes after initialization.
 */
package com.lanviza;

/**
 * The annotation silences one SonarQube rule for the whole class, covering every constant below.
 */
@SuppressWarnings("squid:S1192")
public class Strings {

    /* ROT13 */
    static String decrypt(String s) {
        // Moves each ASCII letter 13 places within its half of the alphabet and leaves every other
        // character alone, so applying it twice gives back the input. Example: "Nop.1" becomes
        // "Abc.1", since 'N' drops to 'A', 'o' rises to 'b', 'p' rises to 'c', and '.' and '1'
        // pass through. A null argument throws NullPointerException at s.length().
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The four ranges keep results in the same case: a to m and A to M move up, n to z and
            // N to Z move down. Digits, spaces, punctuation and non-ASCII characters match no
            // branch and are appended unchanged. The compound assignment narrows back to char
            // without a cast.
            if (c >= 'a' && c <= 'm') c += 13;
            else if (c >= 'A' && c <= 'M') c += 13;
            else if (c >= 'n' && c <= 'z') c -= 13;
            else if (c >= 'N' && c <= 'Z') c -= 13;
            b.append(c);
        }
        return b.toString();
    }

    private static final String EASTER_EGG=decrypt("** Uryyb unkk0e! Guvf vf na rnfgre rtt, lbh ebpx! **");

    /**
     * Each decrypt call in these initializers runs once, when the class is initialized, and the
     * field keeps the decoded text from then on.
     */
    public static final String RESOLVED_INTENT_ACTIVITIES = decrypt("erfbyirqVagragNpgvivgvrf");

    public static final String INTENT_CATEGORY = decrypt("vagragPngrtbel");
    public static final String INTENT_EXTRA = decrypt("vagragRkgen");

    /**
     * These eleven constants share the same encoded text up to the second dot. Since decrypt maps
     * each character on its own, their decoded forms share one prefix too.
     */
    public static final String REST_METHOD_ADD_EVENTS = decrypt("grfgsnvel.frffvba.nqqRiragf");
    public static final String REST_METHOD_ADD_SCREENSHOT = decrypt("grfgsnvel.frffvba.nqqFperrafubg");
    public static final String REST_METHOD_ADD_AUDIO_RECORDING = decrypt("grfgsnvel.frffvba.nqqNhqvbErpbeqvat");
    public static final String REST_METHOD_ADD_CRASHREPORT = decrypt("grfgsnvel.frffvba.nqqPenfuErcbeg");
    public static final String REST_METHOD_ADD_USER_FEEDBACK = decrypt("grfgsnvel.frffvba.nqqHfreSrrqonpx");
    public static final String REST_METHOD_SESSION_START = decrypt("grfgsnvel.frffvba.fgnegFrffvba");
    public static final String REST_METHOD_SESSION_RESUME = decrypt("grfgsnvel.frffvba.erfhzrFrffvba");
    public static final String REST_METHOD_CREATE_TESTER = decrypt("grfgsnvel.frffvba.perngrGrfgre");
    public static final String REST_METHOD_VERIFY_TESTER = decrypt("grfgsnvel.frffvba.irevslGrfgre");
    public static final String REST_METHOD_SET_USER_DATA = decrypt("grfgsnvel.frffvba.frgHfreQngn");
    public static final String REST_METHOD_ADD_ANONYMOUS_CRASH = decrypt("grfgsnvel.frffvba.nqqNabalzbhfPenfu");

    public static final String LOGCAT_CMDLINE = decrypt("/flfgrz/ova/ybtpng -i oevrs");

    public static final String BUILD_EXPIRED_TITLE = decrypt("ABGVPR");
    public static final String BUILD_EXPIRED_MESSAGE = decrypt("Guvf ohvyq unf rkcverq.");

    public static final String BUILD_UPGRADE_REQUIRED_TITLE = decrypt("Hcqngr Erdhverq");
    public static final String BUILD_UPGRADE_REQUIRED_MESSAGE = decrypt("Guvf irefvba unf rkcverq. Cyrnfr hcqngr lbhe ncc abj.");
    public static final String BUILD_UPGRADE_REQUIRED_BUTTON = decrypt("Rkvg");

    /**
     * A plain literal among encoded values, so it is used as written; passing it through decrypt
     * would rotate its letters.
     */
    public static final String BUILD_EXPIRED_PREF = "com.lanviza.buildExpired";
    public static final String TERMS_APPROVED_PREF = decrypt("pbz.grfgsnvel.grezfNccebirq");
    public static final String SHAKE_DIALOG_DISABLED_PREF = "com.lanviza.shakeDisabled";


    public static final String LOG_SHOWING_BUILD_EXPIRED_DIALOG = decrypt("Fubjvat ohvyq rkcverq qvnybt");
    public static final String LOG_SHOWING_UPGRADE_REQUIRED_DIALOG = decrypt("Fubjvat hctnqr erdhverq qvnybt");

    public static final String ERROR_COULD_NOT_CALL_MAIN_ACTIVITY = decrypt("Pbhyqa'g pnyy znva npgvivgl");

    public static final String SHAKE_DIALOG_TITLE = decrypt("Jbhyq lbh yvxr gb cebivqr srrqonpx ?");

    public static final String INTENT_EXTRA_TIMESTAMP = decrypt("pbz.grfgsnvel.vagrag.rkgen.gvzrfgnzc");
    public static final String INTENT_EXTRA_SESSION_TOKEN = decrypt("pbz.grfgsnvel.vagrag.rkgen.frffvbaGbxra");

    public static final String SHOWING_PROVIDE_FEEDBACK_DIALOG = decrypt("Fubjvat Cebivqr-Srrqonpx qvnybt");
    public static final String FEEDBACK_SENT_SUCCESSFULLY = decrypt("Srrqonpx frag fhpprffshyyl");
    public static final String FEEDBACK_CANCELLED = decrypt("Srrqonpx pnapryyrq");

    public static final String AIR_WINDOW_SURFACE_VIEW = decrypt("pbz.nqbor.nve.NVEJvaqbjFhesnprIvrj");
    public static final String CORONA_SURFACE_VIEW = decrypt("pbz.nafpn.pbeban.bcraty.PbebanTYFhesnprIvrj");
    public static final String ONLY_ONE_ACCOUNT_ON_DEVICE_SELECTING_AUTOMATICALLY = decrypt("Bayl bar nppbhag ba qrivpr, fryrpgvat nhgbzngvpnyyl");

    public static final String CAUGHT_OUT_OF_MEMORY_ERROR_IN_SEND_SCREENSHOT = decrypt("Pnhtug bhg bs zrzbel reebe va fraqFperrafubg");

    public static final String TOKEN = decrypt("gbxra");
    public static final String START_TIME = decrypt("fgnegGvzr");
    public static final String DEVICE_DATA = decrypt("qrivprQngn");
    public static final String AGENT_VERSION =decrypt( "ntragIrefvba");
    public static final String VERSION = decrypt("irefvba");

    public static final String BLACK_SCREENSHOT_IGNORING = decrypt("Oynpx fperrafubg, vtabevat..");
    /**
     * The trailing colon and space are not letters, so the decoded value still ends with them.
     */
    public static final String SENDING_SCREENSHOT_FOR_ACTIVITY = decrypt("Fraqvat fperrafubg sbe npgvivgl: ");

    public static final String ACTIVITY_NAME = decrypt("npgvivglAnzr");
    public static final String FROM_ACTIVITY = decrypt("sebzNpgvivgl");

    public static final String INTENT_TYPE = decrypt("vagragGlcr");
    public static final String INTENT_ACTION = decrypt("vagragNpgvba");

    public static final String REQUEST_CODE = decrypt("erdhrfgPbqr");

    /**
     * The colon, slash, semicolon, comma and the digits 6 and 4 are not rotated, so they keep
     * their places in the decoded value.
     */
    public static final String DATA_IMAGE_PNG_BASE64 = decrypt("qngn:vzntr/cat;onfr64,");

    public static final String SELECT_AN_ACCOUNT = decrypt("Jung vf lbhe r-znvy ?");
    public static final String ADD_AN_ACCOUNT = decrypt("Nqq na r-znvy");
    public static final String LANVIZA_CREDS_FILENAME = decrypt(".grfgsnvel.perqf");

    public static final String AN_ERROR_OCCURRED = decrypt("Na reebe bppheerq, cyrnfr gel ntnva yngre.");
    public static final String COULD_NOT_CONNECT_TO_SERVER = decrypt("Pbhyq abg pbaarpg gb freire. Cyrnfr znxr fher argjbex vf ninvynoyr naq gel ntnva.");

    /**
     * From here to the end of the class every constant is a plain literal, with no decoding at
     * initialization.
     */
    public static final String EXCEPTION_WHILE_DRAWING_VIEW_TREE = "Exception while drawing view tree";

    public static final String TASK_NAME = "taskName";
    public static final String PACKAGE_NAME = "packageName";
    public static final String CLASS_NAME = "className";
    public static final String ICON = "icon";
    public static final String UTIME = "utime";
    public static final String STIME = "stime";
    public static final String THREADS = "threads";
    public static final String STATE = "state";

    public static final String LANVIZA_RECORDER_THREAD_NAME = "lanviza-recorder";
    public static final String LANVIZA_SCREENSHOT_HANDLER_NAME = "lanviza-screenshot-handler";

    public static final String COM_GOOGLE_ADS_AD_VIEW = decrypt("pbz.tbbtyr.nqf.NqIvrj");

    public static final String M_SURFACE_HOLDER = decrypt("zFhesnprUbyqre");
    public static final String CONVERTING_M_SURFACE_HOLDER_TO_OUR_OWN_CLASS_FOR_THE_FIRST_TIME = decrypt("Pbairegvat zFhesnprUbyqre gb bhe bja pynff sbe gur svefg gvzr");
    public static final String AIR_WINDOW_SURFACE_VIEW_IS_NOW_PATCHED = decrypt("NveJvaqbjFhesnprIvrj vf abj cngpurq: ");
    public static final String COULD_NOT_ALLOCATE_SCREENSHOT_BITMAP_OUT_OF_MEMORY_ERROR = decrypt("Pbhyq abg nyybpngr fperrafubg ovgznc, bhg bs zrzbel reebe");

    public static final String UPGRADE_URL = "upgradeUrl";
    public static final String APP_NAME = "appName";
    public static final String NEW_VERSION = "newVersion";

    public static final String STATUS_CODE = "code";
    public static final String STATUS_FAIL = "fail";

    // options
    public static final String OPTION_CPU = "cpu";
    /**
     * SessionAsset.hasOption compares these names case-sensitively against whole comma-separated
     * entries. With options "gps,wifi", hasOption(OPTION_GPS) is true, but hasOption("gp") is
     * false.
     */
    public static final String OPTION_GPS = "gps";
    public static final String OPTION_WIFI = "wifi";
    public static final String OPTION_LOGCAT = "logcat";
    public static final String OPTION_SESSION_LENGTH = "session-length";
    public static final String OPTION_NETWORK = "network";
    public static final String OPTION_BATTERY = "battery";
    public static final String OPTION_MEMORY = "memory";
    public static final String OPTION_MICROPHONE = "mic";
    public static final String OPTION_RECORD_AUDIO = "record-audio";
    public static final String OPTION_ANONYMOUS = "anonymous";
    public static final String OPTION_PHONE_SIGNAL = "phone-signal";
    public static final String OPTION_SHAKE_FOR_FEEDBACK = "shake";
    public static final String OPTION_SCREENSHOT_INTERVAL = "screenshot-interval";
    public static final String OPTION_VIDEO_ENABLED = "video";
    /**
     * Because whole entries are compared, an options string holding this entry makes
     * hasOption("video=wifi") true but leaves hasOption(OPTION_VIDEO_ENABLED) false.
     */
    public static final String OPTION_VIDEO_ENABLED_IOS = "video=wifi";
    public static final String OPTION_VIDEO_QUALITY = "video-quality";
    public static final String OPTION_VIDEO_ONLY_WIFI = "video-only-wifi";
    public static final String OPTION_DATA_ONLY_WIFI = "data-only-wifi";
    public static final String OPTION_VIDEO_FRONT_CAMERA = "video-front-camera";
    public static final String OPTION_HIDE_USER_INPUT = "hide-user-input";
    public static final String OPTION_RECORD_ON_BACKGROUND = "record-on-background";
    public static final String OPTION_VERIFY_EMAIL = "verify-email";
    public static final String OPTION_ANR = "anr";

    /**
     * Like the option names above, this is a plain literal, so it reads the same in source and at
     * run time.
     */
    public static final String STACKTRACE_FILENAME_PREFIX = "lanviza-stacktrace";
}
