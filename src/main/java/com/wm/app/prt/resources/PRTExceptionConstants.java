/*
 * Defines the keys for PRTExceptionBundle, each the decimal string of an integer between 9110 and
 * 10600. The numbers are grouped loosely by area: for example, 9135 to 9140 cover frag file
 * reading and writing, and 9340 to 9345 cover join expression parsing. The declarations are not in
 * ascending order, so a new number must be checked against the whole list, not just its
 * neighbours, to keep every key unique.
 */
package com.wm.app.prt.resources;

/**
 * Holds only public static final String fields. Each value comes from String.valueOf rather than a
 * literal, so none is a compile-time constant. The strings are built when this class initialises,
 * other classes read them at run time instead of inlining them, and they cannot serve as switch
 * case labels.
 */
public class PRTExceptionConstants
{
	/**
	 * Message keys for the entries of PRTExceptionBundle.
	 */
	public static final String NO_MSG = String.valueOf(9110);
	/**
	 * 9112 maps to the pattern "({0}) {1}", which puts its first argument in parentheses before
	 * the second. With arguments "9125" and "Service X failed." it gives "(9125) Service X
	 * failed."
	 */
	public static final String EXC_MESSAGEIID = String.valueOf(9112);
	public static final String EXC_MISSING_PARAM = String.valueOf(9123);
	public static final String EXC_BAD_PARAM_VAL = String.valueOf(9124);
	public static final String EXC_SVCERR = String.valueOf(9125);
	public static final String EXC_EP_SENDERR = String.valueOf(9130);
	public static final String EXC_FRAG_DNE = String.valueOf(9135);
	public static final String EXC_FRAG_NOREAD = String.valueOf(9136);
	public static final String EXC_FRAG_NOFRAG = String.valueOf(9137);
	public static final String EXC_FRAG_READERR = String.valueOf(9138);
	public static final String EXC_FRAG_NOWRITE = String.valueOf(9139);
	public static final String EXC_FRAG_WRITEERR = String.valueOf(9140);
	public static final String EXC_ROLE_REBIND = String.valueOf(9151);
	public static final String EXC_STORE_CLONEER = String.valueOf(9194);
	public static final String EXC_STORE_ERROR_MODEL_ENABLE = String.valueOf(9195);
	public static final String EXC_STORE_ERROR_MODEL_DISABLE = String.valueOf(9196);
	public static final String EXC_STORE_ERROR_LOCK_ACQUIRE = String.valueOf(9197);
	public static final String EXC_SD_CORRELBADMID = String.valueOf(9201);
	public static final String EXC_SD_CIDLONG = String.valueOf(9204);
	public static final String EXC_SD_CORPIDNORUN = String.valueOf(9205);
	/**
	 * The pattern for 9206 places {2} before {0} and {1}, so arguments go in the order model,
	 * version, step. For example, model "M", version "1" and step "S4" yield "Intermediate Receive
	 * Step S4 of model M version 1 ...".
	 */
	public static final String EXC_SD_CORR_FAIL = String.valueOf(9206);
	public static final String EXC_SD_CHILD_FAIL = String.valueOf(9207);
	public static final String EXC_SD_CIDLONG2 = String.valueOf(9208);
	public static final String EXC_SDC_NOMODEL = String.valueOf(9215);
	public static final String EXC_SDC_NOFRAG = String.valueOf(9216);
	public static final String EXC_SDC_NOSTEP = String.valueOf(9217);
	public static final String EXC_SDC_CHANGE_VERSION = String.valueOf(9218);
	/**
	 * 9467 and 9469 sit among keys in the 9200s even though their numbers are far higher. Position
	 * in this file has no effect on lookups; only the value links a constant to its bundle row.
	 */
	public static final String EXC_SQ_EIDNULL2 = String.valueOf(9467);
	public static final String EXC_SQ_METANULL = String.valueOf(9469);
	public static final String EXC_TN_NULLCID = String.valueOf(9228);
	public static final String EXC_TN_NOSTEP = String.valueOf(9229);
	public static final String EXC_TN_NOSTART = String.valueOf(9230);
	public static final String EXC_TN_NOCID4DOC = String.valueOf(9231);
	public static final String EXC_SM_NOACTFORSTAT = String.valueOf(9244);
	public static final String EXC_SM_MISSTGT = String.valueOf(9245);
	public static final String EXC_SM_MISSPIPE = String.valueOf(9246);
	/**
	 * 9247 is declared after 9244 to 9246, although the bundle lists its row before 9244. The two
	 * files order entries independently.
	 */
	public static final String EXC_SM_NOACTFORSTAT2 = String.valueOf(9247);
	public static final String EXC_SM_NOPDATA = String.valueOf(9248);
	public static final String EXC_SM_NOLEVT = String.valueOf(9249);
	public static final String EXC_SM_NOPARAMS = String.valueOf(9250);
	public static final String EXC_SM_WRONGPID = String.valueOf(9251);
	public static final String EXC_SM_NOBDDEF = String.valueOf(9253);
	public static final String EXC_SM_NOEVT = String.valueOf(9254);
	public static final String EXC_NORESUBMIT = String.valueOf(9255);
	public static final String EXC_STATUS_ERR = String.valueOf(9256);
	public static final String EXC_IM_NOCONN = String.valueOf(9262);
	public static final String EXC_IM_UPD = String.valueOf(9263);
	public static final String EXC_IM_MODINACTIVE = String.valueOf(9264);
	/**
	 * Like 9206, this key's pattern leads with {2}, so callers pass model, version, then step.
	 */
	public static final String EXC_IM_NONSTART = String.valueOf(9265);
	public static final String EXC_SDA_NODOCDATA = String.valueOf(9417);
	public static final String EXC_SDA_INVALIDWFSTEP = String.valueOf(9429);
	public static final String EXC_SDA_INVALIDWSISTEP = String.valueOf(9430);
	public static final String EXC_SDA_EXC_TX = String.valueOf(9431);
	public static final String EXC_SDA_TDE_ERR = String.valueOf(9432);
	public static final String	EXC_SDA_GATEWAY_NO_TX						= String.valueOf(9433);
	public static final String	EXC_SDA_CA_DYNAMIC_MISSING_FIELD_ERR 		= String.valueOf(9434);
	public static final String	EXC_SDA_CA_DYNAMIC_MISSING_ROOT_DOC_ERR		= String.valueOf(9435);
	public static final String	EXC_SDA_CA_DYNAMIC_DUPLICATE_FIELD_ERR		= String.valueOf(9436);
	public static final String EXC_TNF_CREATE = String.valueOf(9285);
	public static final String EXC_TNF_OUTFAIL = String.valueOf(9286);
	public static final String EXC_TNF_NONTNDOC = String.valueOf(9287);
	public static final String EXC_CR_CONNFAIL = String.valueOf(9301);
	public static final String EXC_CR_DELFAIL = String.valueOf(9305);
	public static final String EXC_CR_NO_FIELD = String.valueOf(9306);
	public static final String EXC_TN_NOPID = String.valueOf(9316);
	public static final String EXC_TO_SLEEPFAIL = String.valueOf(9321);
	public static final String EXC_PT_NO_EXIST = String.valueOf(9322);
	public static final String EXC_PT_UNKNOWN_TYPE = String.valueOf(9323);
	public static final String EXC_BIZ_CAL_TO_EVAL = String.valueOf(9324);
	public static final String EXC_PT_PROCTIMEOUT = String.valueOf(9325);
	public static final String EXC_BIZ_CAL_FIND = String.valueOf(9326);
	public static final String EXC_PT_JOINTIMEOUT = String.valueOf(9327);
	/**
	 * 9610 to 9613 form a block well above the surrounding 9300s. They appear between 9327 and
	 * 9340 only by placement.
	 */
	public static final String EXC_DISP_NOTRIG = String.valueOf(9610);
	public static final String EXC_DISP_NODOCT = String.valueOf(9611);
	public static final String EXC_DISP_DOCMISS = String.valueOf(9612);
	public static final String EXC_DISP_NOMOD = String.valueOf(9613);
	public static final String EXC_JP_CHAR = String.valueOf(9340);
	public static final String EXC_JP_BADXOR = String.valueOf(9341);
	public static final String EXC_JP_BADTO = String.valueOf(9342);
	public static final String EXC_JP_BADP = String.valueOf(9343);
	public static final String EXC_JP_BADP2 = String.valueOf(9344);
	public static final String EXC_JP_BADSTDAL = String.valueOf(9345);
	public static final String EXC_EVT_WRONGV = String.valueOf(9356);
	public static final String EXC_EVT_WRONGV2 = String.valueOf(9357);
	public static final String EXC_STORAGE = String.valueOf(9358);
	/**
	 * 9346 to 9348 fill the numbers right after the join keys 9340 to 9345, but they are declared
	 * after 9358.
	 */
	public static final String EXC_UNSUPPORTED_GLOBAL_DATA = String.valueOf(9346);
	public static final String EXC_CACHE_MGR_NOT_INITIALIZED = String.valueOf(9347);
	public static final String EXC_CACHE_NOT_INITIALIZED = String.valueOf(9348);
	public static final String EXC_EVAL_ERROR = String.valueOf(9359);
	public static final String EXC_UNSUPPORTED_XPATH = String.valueOf(9360);
	public static final String EXC_DEPRECATED_SERVICE = String.valueOf(9862);
	/**
	 * From here the numbers reach five digits, so key strings grow to five characters. These
	 * blocks start at round hundreds: 10000, 10100, 10200, 10300, 10400, 10500 and 10600.
	 */
	public static final String EXC_IDATA_ENCODE = String.valueOf(10000);
	public static final String EXC_IDATA_DECODE = String.valueOf(10001);
	public static final String EXC_AUDIT_LOG_GET_RUNTIME = String.valueOf( 10100 );
	public static final String EXC_AUDIT_LOG_PUBLISH_AUDIT = String.valueOf( 10101 );
	public static final String EXC_EFORM_NOOVERWRITE = String.valueOf( 10200 );
	public static final String EXC_EFORM_NORENAME = String.valueOf( 10201 );
	public static final String EXC_EFORM_BADENV = String.valueOf( 10202 );
	public static final String EXC_EFORM_DUP_FRIENDLYNAME = String.valueOf( 10203 );
	public static final String EXC_TIMER_PROC_COMPLETE = String.valueOf( 10300 );
	public static final String EXC_TIMER_TIMEOUT_PAST = String.valueOf( 10301 );
	public static final String EXC_PROC_NOT_FOUND = String.valueOf( 10302 );
	public static final String EXC_TRANSITION_NOT_FOUND = String.valueOf( 10400 );
	public static final String EXC_FILE_UTILS_VALIDATE_DIR = String.valueOf( 10500 );
	public static final String EXC_FILE_UTILS_FILE_EXISTS = String.valueOf( 10501 );
	/**
	 * 10600 is the highest key declared, and the last row of the bundle table uses it.
	 */
	public static final String EXC_AA_CASE_ERROR = String.valueOf( 10600 );
}
