/*
 * Defines integer message identifiers as public static final int fields, grouped by name prefix
 * (AL_, EP_, MM_, TO_, SD_, SDA_, DASHBOARD_ and others), each group mostly holding its own band
 * of values in ascending order. The class has no logic and no instance state, and code elsewhere
 * reads the fields by name. Each field is a compile-time constant initialised with a literal, so
 * the Java compiler copies its value into every class that references it. Changing a number here
 * therefore reaches a caller only after that caller is recompiled. No two fields share a value,
 * and most bands leave gaps between entries.
 */
package com.wm.app.prt.resources;

/**
 * The class is not final and its constructor is public, so it can be subclassed or instantiated,
 * but every field is static and neither route adds anything.
 */
public class PRTMessageConstants
{

    /**
     * The constructor does nothing: an instance carries no state, and the constants are reached
     * through the class name rather than through an object.
     */
    public PRTMessageConstants()
    {
    }

    /**
     * PRT_EXCEPTION and PRT_MESSAGE take the two lowest values in the class, 2 and 3; every other
     * constant is 24 or higher.
     */
    public static final int PRT_EXCEPTION = 2;
    public static final int PRT_MESSAGE = 3;
    /**
     * AL_ values run from 24 to 45 with 25, 27, 32 and 33 left out; every number from 34 to 45 is
     * already taken, so a further AL_ entry either fills one of those four gaps or goes above 45.
     */
    public static final int AL_PIPEERR_STEP0 = 24;
    public static final int AL_CUSTNOU0 = 26;
    public static final int AL_CUSTNOT = 28;
    public static final int AL_CANTPUSH = 29;
    public static final int AL_CANTPOP = 30;
    public static final int AL_ERRPUB1 = 31;
    public static final int AL_ERRPUB_OPTIMIZE = 34;
    public static final int AL_ERR_REG_LOGGER = 35;
    public static final int AL_NO_MID_FOR_PID = 36;
    public static final int AL_ERR_GET_AUDIT_RUNTIME = 37;
    public static final int AL_ERR_GET_AUDIT_RUNTIME2 = 38;
    public static final int AL_ERRPUB_OPTIMIZE_STEP = 39;
    public static final int AL_FAILED_AUDIT_CACHE_ADD = 40;
    public static final int AL_FAILED_AUDIT_CACHE_ADD_ERR = 41;
    public static final int AL_FAILED_AUDIT_CACHE_EMPTY = 42;
    public static final int AL_FAILED_AUDIT_CACHE_STORED = 43;
    public static final int AL_FAILED_AUDIT_CACHE_STORE_ERR = 44;
    public static final int AL_ERR_LOG = 45;
    /**
     * EP_ values start at 55 and, after 57 and 59, run without a gap from 60 to 70, ending one
     * step before the nearest MM_ entry at 80.
     */
    public static final int EP_SENDTX0 = 55;
    public static final int EP_PIPEERR0 = 57;
    public static final int EP_SENDERR = 59;
    public static final int EP_SENDTX0_DEADPATH = 60;
    public static final int EP_ERRPUB_EDA = 61;
    public static final int EP_SEND_PROCESS_CHANGE = 62;
    public static final int EP_SEND_PROCESS_STEP_CHANGE = 63;
    public static final int EP_SEND_PROCESS_STEP_LOOP_CHANGE = 64;
    public static final int EP_SEND_PROCESS_STEP_TRANSITION = 65;
    public static final int EP_SEND_PROCESS_LOG_CUSTOM_ID = 66;
    public static final int EP_SEND_PROCESS_LOG_MESSAGE = 67;
    public static final int EP_SEND_PROCESS_ERROR = 68;
    public static final int EP_SEND_PROCESS_STEP_ERROR = 69;
    public static final int EP_SEND_PROCESS_CASE_CONTROL = 70;
    /**
     * MM_ values are 80, 83 and 84, then the unbroken run 86 through 91.
     */
    public static final int MM_READPKG = 80;
    public static final int MM_READMOD = 83;
    public static final int MM_BADFRAGERR = 84;
    public static final int MM_DELETING = 86;
    public static final int MM_FILEERR = 87;
    public static final int MM_DELFRAG = 88;
    public static final int MM_DELFILE = 89;
    public static final int MM_NEWFRAG = 90;
    public static final int MM_CANTMAKEDIR = 91;
    /**
     * TO_ constants lie in two bands: 122 to 149 here, and a second block from 1300 to 1312 in the
     * lines that follow. From this point the order of the source no longer matches numeric order.
     */
    public static final int TO_ERR_INVOKE = 122;
    public static final int TO_STRT_TIMER = 124;
    public static final int TO_KILLSTEPTHR = 140;
    public static final int TO_MISSING_PROCESS_TIMER_TYPE = 147;
    public static final int TO_MISSING_JOIN_TIMER_TYPE = 148;
    public static final int TO_MISSING_STEP_TIMER_TYPE = 149;
    /**
     * The second TO_ block starts at 1300, above everything up to the SDA_ band at 1400. Numbers
     * 1304 to 1307 are skipped between TO_TIMEOUT_JOIN and TO_CANCEL_PROCESS.
     */
    public static final int TO_STRT_NO_DURATION = 1300;
    public static final int TO_TIMEOUT_PROCESS = 1301;
    public static final int TO_TIMEOUT_STEP = 1302;
    public static final int TO_TIMEOUT_JOIN = 1303;
    public static final int TO_CANCEL_PROCESS = 1308;
    public static final int TO_CANCEL_STEP = 1309;
    public static final int TO_CANCEL_JOIN = 1310;
    public static final int TO_TIMER_THREAD_INTERRUPTED = 1311;
    public static final int TO_NO_TRANSITION = 1312;
    /**
     * TM_ values 153 to 158 are consecutive, then jump to 162; numerically this band follows
     * TO_MISSING_STEP_TIMER_TYPE at 149, not the 1300-range TO_ entries written just above it.
     */
    public static final int TM_DFLTXPORT = 153;
    public static final int TM_DFLTXPORT_DEF = 154;
    public static final int TM_PUSH_NOCONN = 155;
    public static final int TM_PUSH_ATTEMPT = 156;
    public static final int TM_PUSH_ERROR = 157;
    public static final int TM_SEND = 158;
    public static final int TM_SENDABBR = 162;
    /**
     * IM_ values span 175 to 207 in small clusters: 175 to 178, 196 and 197, 199 and 200, 202 and
     * 203, then 206 and 207.
     */
    public static final int IM_TRYCREATE0 = 175;
    public static final int IM_UPDATE_TRACK = 176;
    public static final int IM_TRYCREATE2 = 177;
    public static final int IM_MODINACTIVE0 = 178;
    public static final int IM_CREATEOK = 196;
    public static final int IM_RECREATE = 197;
    public static final int IM_FAILEDOK = 199;
    public static final int IM_CANCELLEDOK = 200;
    public static final int IM_FINISHOK = 202;
    public static final int IM_NOCLEANUP = 203;
    public static final int IM_CLEANUPEVERY = 206;
    public static final int IM_SVC_CANCEL_TX = 207;
    /**
     * TN_ values fall between 232 and 257. TN_DISPATCH0 to TN_DISPATCH3 hold the consecutive
     * numbers 235 to 238, so each suffix digit equals the value minus 235; for example
     * TN_DISPATCH2 is 237.
     */
    public static final int TN_ERR_BADFILTER = 232;
    public static final int TN_DISPATCH0 = 235;
    public static final int TN_DISPATCH1 = 236;
    public static final int TN_DISPATCH2 = 237;
    public static final int TN_DISPATCH3 = 238;
    public static final int TN_NOMATCH = 242;
    public static final int TN_NOSTEPMATCH = 243;
    public static final int TN_STARTORJOIN = 244;
    public static final int TN_ERR_PROSTORE = 254;
    public static final int TN_ERR_PROFIELD = 257;
    /**
     * SD_ values span 278 to 321. They are consecutive from SD_STARTSTEP at 310 to
     * SD_ERR_HANDLEEVT at 315, and again from SD_CORRELATE_FIELD at 318 to SD_ACTIVITY_NOT_RUNNING
     * at 321.
     */
    public static final int SD_PTE = 278;
    public static final int SD_PUBLISH = 284;
    public static final int SD_NOSTEP1 = 290;
    public static final int SD_STEPMATCH = 292;
    public static final int SD_NOINPUT1 = 295;
    public static final int SD_INPUTMATCH = 297;
    public static final int SD_CORRELATE = 300;
    public static final int SD_CORRELATE_TN = 303;
    public static final int SD_CORRELATE_NEW = 305;
    public static final int SD_CORRELATE_ERR = 307;
    public static final int SD_STARTSTEP = 310;
    public static final int SD_NOSTEPDEF = 311;
    public static final int SD_STEPSYNCH = 312;
    public static final int SD_INVOKEDISPATCH = 313;
    public static final int SD_ERR_DISPATCH = 314;
    public static final int SD_ERR_HANDLEEVT = 315;
    public static final int SD_CORRELATE_FIELD = 318;
    public static final int SD_CORRELATE_DISABLED = 319;
    public static final int SD_CORRELBADMID = 320;
    public static final int SD_ACTIVITY_NOT_RUNNING = 321;
    /**
     * SDA_ constants also lie in two bands: 335 to 456 here, and 1400 to 1409 further down. The
     * first band is interleaved with SDC_, which uses 431 to 451 and so falls between SDA_EVALT at
     * 406 and SDA_INVALID_STEP at 452.
     */
    public static final int SDA_SYNCHBEG = 335;
    public static final int SDA_SYNCHEND = 336;
    public static final int SDA_DEAD_INGORED = 337;
    public static final int SDA_BEFORE_STEP_PIPE = 340;
    public static final int SDA_AFTER_STEP_PIPE = 341;
    public static final int SDA_PROCSTATS = 347;
    public static final int SDA_NOPIPE = 356;
    public static final int SDA_RETRIES = 357;
    public static final int SDA_ERR_GENERAL = 359;
    public static final int SDA_ERR_SAVECTX = 360;
    public static final int SDA_SVC = 365;
    public static final int SDA_SVC_SENDOUT = 373;
    public static final int SDA_SVC_ERR_MSG = 376;
    public static final int SDA_SVC_ERR_TX = 377;
    public static final int SDA_PUBLISH1 = 388;
    public static final int SDA_ERR_OUT = 391;
    public static final int SDA_TXNOCOND = 396;
    public static final int SDA_TXSEND = 397;
    public static final int SDA_TXASYNCH = 399;
    public static final int SDA_ERR_TX = 400;
    public static final int SDA_TDELTA0 = 401;
    public static final int SDA_EVALF = 405;
    public static final int SDA_EVALT = 406;
    /**
     * SDA_INVALID_STEP through SDA_LOG_STEP_LOOP_OUTPUT_DATA take 452 to 456, starting right after
     * SDC_ABSOLUTE_TIME_INVALID at 451, so 448 to 456 is one unbroken run shared by the two
     * prefixes.
     */
    public static final int SDA_INVALID_STEP = 452;
    public static final int SDA_LOG_STEP_INPUT_DATA = 453;
    public static final int SDA_LOG_STEP_OUTPUT_DATA = 454;
    public static final int SDA_LOG_STEP_LOOP_INPUT_DATA = 455;
    public static final int SDA_LOG_STEP_LOOP_OUTPUT_DATA = 456;
    /**
     * The second SDA_ band, 1400 to 1409, has no gaps and stands apart from the first band, which
     * ends at 456.
     */
    public static final int SDA_ERR_HANDLEEVT_CHANGE = 1400;
    public static final int SDA_TXASYNCH_DEADPATH = 1401;
    public static final int SDA_CHANGE_VERSION = 1402;
    public static final int SDA_UNSATISFIED_JOIN = 1403;
    public static final int SDA_UNABLE_INVOKE_ERROR_STEP_LOCALLY = 1404;
    public static final int SDA_EXC_SEND_DEAD_PATH = 1405;
    public static final int SDA_DYNAMIC_CALL_ACTIVITY_WAIT = 1406;
    public static final int SDA_DYNAMIC_CALL_ACTIVITY_STARTED = 1407;
    public static final int SDA_DYNAMIC_CALL_ACTIVITY_STARTED_MODEL_WAITING = 1408;
    public static final int SDA_DYNAMIC_CALL_ACTIVITY_STARTED_MODEL_NOT_WAITING = 1409;
    /**
     * SDC_ values run 431 to 435, then 439 and 440, then 448 to 451. They sit numerically inside
     * the first SDA_ band, although the source lists them after the second.
     */
    public static final int SDC_HANDLEJOINTIMER = 431;
    public static final int SDC_HANDLESTEPTIMER = 432;
    public static final int SDC_HANDLEPROCTIMER = 433;
    public static final int SDC_TOPIPEERR = 434;
    public static final int SDC_QUEUE_SZ = 435;
    public static final int SDC_JOIN_RSLT = 439;
    public static final int SDC_DROPQ0 = 440;
    public static final int SDC_JOINTIME = 448;
    public static final int SDC_STEPTIME = 449;
    public static final int SDC_PROCTIME = 450;
    public static final int SDC_ABSOLUTE_TIME_INVALID = 451;
    /**
     * ST_ values start at 512 and run from 512 to 530 with only 516 skipped. They resume at 540
     * and 541 after the IS_ entries, which fill 531, 533 and 534.
     */
    public static final int ST_DB_ERR = 512;
    public static final int ST_CLEAN_EVERY = 513;
    public static final int ST_CLEAN_PROC = 514;
    public static final int ST_CLEAN_JDBC = 515;
    public static final int ST_CLEAN_DURATION = 517;
    public static final int ST_DB_CONNECT_ERR = 518;
    public static final int ST_PROC_EXPIRE = 519;
    public static final int ST_NO_CLEAN = 520;
    public static final int ST_NO_LOCK = 521;
    public static final int ST_FAILED_PROC_EXPIRE = 522;
    public static final int ST_NO_CLEAN_FAILED_PROC = 523;
    public static final int ST_CACHE_MGR_NOT_INITIALIZED = 524;
    public static final int ST_CACHE_NOT_INITIALIZED = 525;
    public static final int ST_CACHE_CONNECT_ERR = 526;
    public static final int ST_LOCK_INSERT_FAIL = 527;
    public static final int ST_LOCK_TRY = 528;
    public static final int ST_LOCK_SUCCESS = 529;
    public static final int ST_LOCK_FAIL = 530;
    /**
     * ST_DB_CONNECT_ERR1 and ST_DB_CONNECT_ERR2 are 540 and 541, numerically above the IS_
     * constants that follow them in the source.
     */
    public static final int ST_DB_CONNECT_ERR1 = 540;
    public static final int ST_DB_CONNECT_ERR2 = 541;
    /**
     * IS_ values 531, 533 and 534 lie between ST_LOCK_FAIL at 530 and ST_DB_CONNECT_ERR1 at 540;
     * 532 is not used.
     */
    public static final int IS_SVC_RETRY = 531;
    public static final int IS_RETRYLIMIT = 533;
    public static final int IS_THRESHOLD = 534;
    /**
     * SM_ values are the consecutive run 550 to 554.
     */
    public static final int SM_START = 550;
    public static final int SM_ACTDONE = 551;
    public static final int SM_RESUMEPROC = 552;
    public static final int SM_RESTARTPROC = 553;
    public static final int SM_BAD_ACTION = 554;
    /**
     * JMS_ values 830 to 833 are consecutive and open a band well above the SM_ entries ending at
     * 554.
     */
    public static final int JMS_ALIAS_ERROR = 830;
    public static final int JMS_CREATE_TOPIC_ERROR = 831;
    public static final int JMS_UPDATE_CG_PERMISSIONS_ERROR = 832;
    public static final int JMS_CREATE_CONNECTION_ERROR = 833;
    /**
     * EF_ values run without a gap from 850 to 873, and REPO_ continues directly at 874 through
     * 879, so every number from 850 to 879 belongs to one of these two prefixes.
     */
    public static final int EF_LISTENER_ADDED = 850;
    public static final int EF_LISTENER_ERROR = 851;
    public static final int EF_LISTENER_REMOVE_ERROR = 852;
    public static final int EF_LISTENER_NOTCONFIGURED = 853;
    public static final int EF_LISTENER_REMOVED = 854;
    public static final int EF_LISTENER_ADD_ERROR = 855;
    public static final int EF_CFG_ERROR = 856;
    public static final int EF_LISTENER_CHANGE_NOTALLOWED = 857;
    public static final int EF_LISTENER_PORTS_NOTADDED = 858;
    public static final int EF_LISTENER_DOCNOTFOUND = 859;
    public static final int EF_LISTENER_FIRED = 860;
    public static final int EF_LISTENER_RESTART_ERROR = 861;
    public static final int EF_LISTENER_NO_DOCS = 862;
    public static final int EF_PASS_ERROR = 863;
    public static final int EF_LISTENER_RESTART_MODEL_NOTENABLED = 864;
    public static final int EF_LISTENER_ALREADY_EXISTS = 865;
    public static final int EF_PUBLISH_INPUTS_NOT_PROVIDED = 866;
    public static final int EF_PUBLISH_DOCNOTFOUND = 867;
    public static final int EF_PUBLISH_FILENOTFOUND = 868;
    public static final int EF_PUBLISH_COULD_NOT_CREATE_DOC = 869;
    public static final int EF_PUBLISH_PUBLISH_ATTEMPT = 870;
    public static final int EF_PUBLISH_DOC_PUBLISH_FAILED = 871;
    public static final int EF_PUBLISH_TEMPLATE_NOT_PROVIDED = 872;
    public static final int EF_METHOD_SUCCEEDED = 873;
    public static final int REPO_DEFAULT_ROOT_PATH = 874;
    public static final int REPO_READ_NODE_ERROR = 875;
    public static final int REPO_FILE_DOES_NOT_EXIST = 876;
    public static final int REPO_PATH_NOT_FOUND_EXE = 877;
    public static final int REPO_EXE = 878;
    public static final int REPO_IO_EXE = 879;
    /**
     * MON_ values are 902 and 903, then the unbroken run 907 to 911.
     */
    public static final int MON_INVALID_LOGGING_LEVEL = 902;
    public static final int MON_INVALID_LOG_TRANSITIONS = 903;
    public static final int MON_INVALID_ENABLE_RESUBMISSION = 907;
    public static final int MON_INVALID_MODEL = 908;
    public static final int MON_OLD_MODEL_VERSION = 909;
    public static final int MON_LOGGING_LEVEL_TOO_LOW = 910;
    public static final int MON_INVALID_PID = 911;
    /**
     * DUP_CHK_ values are 1001 to 1003, the first constants above 1000 in source order.
     */
    public static final int DUP_CHK_BEGIN = 1001;
    public static final int DUP_CHK_END = 1002;
    public static final int DUP_CHK_ISEXP = 1003;
    /**
     * ADM_ uses 1100 to 1103 and 1105, leaving 1104 out.
     */
    public static final int ADM_MWS_INIT_ERROR_GET_POOL = 1100;
    public static final int ADM_MWS_INIT_ERROR_GET_POOL2 = 1101;
    public static final int ADM_MWS_INIT_ERROR = 1102;
    public static final int ADM_MWS_INIT_ERROR2 = 1103;
    public static final int ADM_BPM_ONLY_USAGE = 1105;
    /**
     * TOU_ values 1200 to 1202 are consecutive and sit below the second TO_ block at 1300.
     */
    public static final int TOU_INVALID_BIZ_TIMEOUT = 1200;
    public static final int TOU_INVALID_BIZ_CAL_ALIAS = 1201;
    public static final int TOU_INVALID_BIZ_CAL_EVALUATOR = 1202;
    /**
     * OL_ values 1600 to 1602 lie between the SDA_ band ending at 1409 and the DASHBOARD_ range
     * starting at 1700.
     */
    public static final int OL_OPTIMIZE_INIT_ERROR = 1600;
    public static final int OL_OPTIMIZE_INIT_ERROR2 = 1601;
    public static final int OL_OPTIMIZE_SHUTDOWN_ERROR = 1602;
    /**
     * DASHBOARD_ and HEALTHCHECK_ share one band from 1700 to 1785 and interleave, so the free
     * numbers in this range show only after checking both prefixes. The top-level DASHBOARD_
     * entries mark round values: 1700, 1720, 1730 and 1740.
     */
    public static final int DASHBOARD = 1700;
    public static final int DASHBOARD_PROCESS_ENGINE = 1710;
    public static final int DASHBOARD_PROCESS_SETTINGS = 1711;
    public static final int DASHBOARD_HEALTH_CHECK = 1720;
    public static final int DASHBOARD_HEALTH_OPTIMIZE = 1721;
    public static final int DASHBOARD_HEALTH_BUSINESS_CALENDAR = 1722;
    public static final int DASHBOARD_HEALTH_AUDITLOG = 1723;
    public static final int DASHBOARD_HEALTH_JMS = 1724;
    public static final int DASHBOARD_HEALTH_DB_SCHEMA = 1725;
    public static final int DASHBOARD_HEALTH_DBMS = 1726;
    public static final int DASHBOARD_HEALTH_STARTUP_MESSAGES = 1727;
    public static final int DASHBOARD_ENVIRONMENT = 1730;
    public static final int DASHBOARD_ENV_SETTINGS = 1731;
    public static final int DASHBOARD_ENV_AUDIT_SETTINGS = 1732;
    public static final int DASHBOARD_ENV_JDBC = 1733;
    public static final int DASHBOARD_ENV_CR = 1734;
    public static final int DASHBOARD_ENV_JMS_TRIGGER = 1736;
    public static final int DASHBOARD_PROCESS = 1740;
    public static final int DASHBOARD_PROCESS_MODELS = 1741;
    public static final int DASHBOARD_RESTART_EFORM_FAIL = 1742;
    public static final int DASHBOARD_RESTART_EFORM_SUCCESS = 1743;
    /**
     * DASHBOARD_PROCESSLOG_ values are consecutive from NONE at 1744 to UNKNOWN at 1749, six
     * entries in all.
     */
    public static final int DASHBOARD_PROCESSLOG_NONE = 1744;
    public static final int DASHBOARD_PROCESSLOG_ERRORS = 1745;
    public static final int DASHBOARD_PROCESSLOG_PROCESS = 1746;
    public static final int DASHBOARD_PROCESSLOG_START = 1747;
    public static final int DASHBOARD_PROCESSLOG_ALL_EVENTS = 1748;
    public static final int DASHBOARD_PROCESSLOG_UNKNOWN = 1749;
    /**
     * DASHBOARD_STATUS_YES, DASHBOARD_STATUS_NO and DASHBOARD_STATUS_SUSPENDED are 1750 to 1752;
     * 1753 to 1756 are not used.
     */
    public static final int DASHBOARD_STATUS_YES = 1750;
    public static final int DASHBOARD_STATUS_NO = 1751;
    public static final int DASHBOARD_STATUS_SUSPENDED = 1752;
    public static final int DASHBOARD_HEALTH_AUDIT_LOGGING = 1757;
    public static final int DASHBOARD_HEALTH_OPTIMIZE_MSG = 1758;
    public static final int DASHBOARD_HEALTH_BUSINESS_CALENDARS = 1759;
    public static final int DASHBOARD_HEALTH_JMS_MSG = 1760;
    public static final int DASHBOARD_HEALTH_RESTART_TIMERS = 1761;
    public static final int DASHBOARD_HEALTH_MESSAGING_PUSH = 1762;
    public static final int DASHBOARD_HEALTH_STORAGE = 1763;
    public static final int DASHBOARD_HEALTH_EFORM_LISTENER = 1764;
    /**
     * HEALTHCHECK_ entries take 1765, 1766, 1770, 1771, 1773, 1774 and 1779 to 1782, with 1784 and
     * 1785 further on. DASHBOARD_ entries fill 1775 to 1778 and 1783 between them.
     */
    public static final int HEALTHCHECK_BC_YELLOW = 1765;
    public static final int HEALTHCHECK_BC_RED = 1766;
    public static final int HEALTHCHECK_MESSAGING_YELLOW = 1770;
    public static final int HEALTHCHECK_TRIGGER_RED = 1771;
    public static final int HEALTHCHECK_PEDB_RED = 1773;
    public static final int HEALTHCHECK_PADB_RED = 1774;
    public static final int DASHBOARD_HEALTH_CONTROL = 1775;
    public static final int DASHBOARD_HEALTH_PE_DB = 1776;
    public static final int DASHBOARD_HEALTH_PA_DB = 1777;
    public static final int DASHBOARD_EMPTY_STRING = 1778;
    public static final int HEALTHCHECK_OPTIMIZE_NOT_CONFIGURED = 1779;
    public static final int HEALTHCHECK_OPTIMIZE_NOT_INIT = 1780;
    public static final int HEALTHCHECK_PEDB_VERSION_RED = 1781;
    public static final int HEALTHCHECK_PADB_VERSION_RED = 1782;
    public static final int DASHBOARD_DIAGNOSTIC = 1783;
    public static final int HEALTHCHECK_PA_FAILED_AUDIT_CACHE_NO_EXIST_RED = 1784;
    public static final int HEALTHCHECK_PA_FAILED_AUDIT_CACHE_NOT_EMPTY_RED = 1785;
    /**
     * BT_, IL_, TC_ and AA_ each open their own block, at 1800, 1900, 2000 and 2020, and
     * AA_CASE_UNK_STATUS at 2023 is the highest value in the class.
     */
    public static final int BT_CFG_ERROR = 1800;
    public static final int IL_ERR_CREATE_LOGGER = 1900;
    public static final int IL_ERR_LOG_ENABLED = 1901;
    public static final int TC_INVOKE_CONTROL_TASKS = 2000;
    public static final int TC_INVOKE_CONTROL_TASKS_ERR = 2001;
    public static final int AA_CASE_ERROR = 2020;
    public static final int AA_CASE_CREATE = 2021;
    public static final int AA_CASE_RESPONSE = 2022;
    public static final int AA_CASE_UNK_STATUS = 2023;
}
