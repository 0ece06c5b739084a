/*
 * Defines the process runtime's shared vocabulary as static constants: numeric action and
 * log-entry codes with their names, event and service names, map keys for pipelines, documents and
 * logs, server property names with their default values, and keys for JMS and event messages. The
 * only logic is two pairs of static lookups. One pair converts between action codes and names
 * using the position in INST_ACTION. The other converts between ET_ codes and entry-type names.
 * Nothing is mutable state, and several keys hold identical text, so they address the same map
 * entry wherever they meet.
 */
package com.wm.app.prt;

/**
 *
 * This class contains the keys for process documents
 * and state.
 *
 *
 */
public final class PRTConstants
{
    /**
     * The private constructor and the final class together stop instances and subclasses, so every
     * member is reached statically.
     */
    private
    PRTConstants()
    {
    }

    // keys and information related to process model state
    public static final int MAX_CID_LENGTH = 300;

    /**
     * Each SACT_ code equals the index of its name in INST_ACTION, so SACT_SUSPEND (1) maps to
     * "SUSPEND" and SACT_RESTART_STEP (12) maps to "RESTART_STEP". Index 0, "START", has no SACT_
     * constant. A new code takes the next free number, and its name is appended at that same
     * index.
     */
    static public final int SACT_SUSPEND = 1;
    static public final int SACT_RESUME = 2;
    static public final int SACT_CANCEL = 3;
    static public final int SACT_FAIL = 4;
    static public final int SACT_RESTART = 5;
    /**
     * Although deprecated, the value 6 and the "QUIET" entry at index 6 of INST_ACTION both stay.
     * Dropping either would break the pairing of every later code with its name.
     */
    @Deprecated
    static public final int SACT_QUIET = 6;
    static public final int SACT_DONE = 7;
    static public final int SACT_CHANGE_VERSION = 8;
    static public final int SACT_RESTART_PARENT = 9;
    static public final int SACT_SUSPENDALL = 10;
    static public final int SACT_RESUMEALL = 11;
    static public final int SACT_RESTART_STEP = 12;

    /**
     * Position in this array is the numeric action code used by both instanceAction lookups.
     * Entries can therefore only be appended, never reordered or removed.
     */
    static public final String INST_ACTION[] =
    { "START", "SUSPEND", "RESUME", "CANCEL", "FAIL", "RESTART", "QUIET",
        "DONE",  "CHANGE_VERSION", "RESTART_PARENT", "SUSPENDALL", "RESUMEALL", "RESTART_STEP" };

    /**
     * These codes start at 1, one above their index in ENTRY_TYPE, so ET_ERROR pairs with
     * ENTRY_TYPE[0] and ET_WARNING with ENTRY_TYPE[2].
     */
    static public final int ET_ERROR = 1;
    static public final int ET_MESSAGE = 2;
    static public final int ET_WARNING = 3;

    /**
     * Finds an action code by a linear, case-insensitive scan of INST_ACTION and returns the first
     * matching index. For example, "resume" stops at index 2, which is SACT_RESUME, and "start"
     * gives 0. Unmatched text returns -1, and so does null, because equalsIgnoreCase is false for
     * a null argument. Callers must check for -1 before using the result as an index.
     */
    static public
        int
        instanceAction( String itxt )
        {
            int iact;
            for( iact=0;iact<INST_ACTION.length;iact++) {
                if( INST_ACTION[iact].equalsIgnoreCase(itxt) )
                    return iact;
            }
            // we should never get here if we did, something is wrong
            return -1;
        }

    /**
     * Inverse of the string lookup: the code is used directly as an index, so 7 returns "DONE" and
     * 0 returns "START". The range check turns any code below 0 or at or above the array length,
     * such as -1 or 13, into null instead of an ArrayIndexOutOfBoundsException, so callers must
     * test for null.
     */
    static public
        String
        instanceAction( int iact )
        {
            if( iact >= 0 && iact < INST_ACTION.length )
                return INST_ACTION[iact];
            return null;
        }

    /**
     * getEntryType addresses this array by fixed indexes 0 to 2, so the order must stay error,
     * message, warning to match ET_ERROR, ET_MESSAGE and ET_WARNING.
     */
    static public final String[] ENTRY_TYPE = {"ERROR", "MESSAGE", "WARNING"};

    /**
     * Maps a case-insensitive entry-type name to its ET_ code, so "warning" or "WARNING" gives 3
     * and any other text gives -1. The argument is dereferenced directly, so a null value throws
     * NullPointerException rather than returning -1.
     */
    static public
        int
        getEntryType( String val )
        {
            if ( val.equalsIgnoreCase( ENTRY_TYPE[0] ) )
                return ET_ERROR;
            else if ( val.equalsIgnoreCase( ENTRY_TYPE[1] ) )
                return ET_MESSAGE;
            else if ( val.equalsIgnoreCase( ENTRY_TYPE[2] ) )
                return ET_WARNING;
            else
                return -1;
        }

    /**
     * Turns an ET_ code into a name with only its first letter capitalized, unlike the
     * all-capitals text in ENTRY_TYPE. Because getEntryType ignores case, "Warning" still maps
     * back to 3. Any other code, including the -1 that getEntryType returns, yields "Unknown",
     * which maps back to -1.
     */
    static public
        String
        getEntryTypeString( int val )
        {
            switch ( val )
            {
            case ET_ERROR:
                return "Error";
            case ET_MESSAGE:
                return "Message";
            case ET_WARNING:
                return "Warning";

            default:
                break;
            }
            return "Unknown";
        }

    /**
     * Event and service names share one declaration. Each SVC_ name matches its EVT_ partner
     * before the colon and adds an "invoke" prefix after it, as in
     * "wm.prt.dispatch:SubprocessStart" and "wm.prt.dispatch:invokeSubprocessStart". EVT_NULLDOC
     * ends in the same text that NULLDOC holds alone.
     */
    static public final String
        // internal events used to request state change
        EVT_SCOMMAND = "wm.prt.status:ChangeCommand",
        EVT_RESTART = "wm.prt.status:Restart",
        EVT_SCOMMAND_BULK = "wm.prt.status:ChangeCommandBulk",
        EVT_MREQUEST = "wm.prt.model:EnableRequest",
        EVT_CANCEL_PROC_TIMER = "wm.prt.status:CancelProcessTimer",
        // internal events used by dispatcher
        EVT_TRANSITION = "wm.prt.dispatch:ProcessTransition",

        EVT_CALL_ACTIVITY_START = "wm.prt.dispatch:CallActivityStart",
        SVC_CALL_ACTIVITY_START = "wm.prt.dispatch:invokeCallActivityStart",
        EVT_CALL_ACTIVITY_RETURN = "wm.prt.dispatch:CallActivityReturn",
        SVC_CALL_ACTIVITY_RETURN = "wm.prt.dispatch:invokeCallActivityReturn",

        EVT_SUBSTART = "wm.prt.dispatch:SubprocessStart",
        SVC_SUBSTART = "wm.prt.dispatch:invokeSubprocessStart",
        EVT_SUBRETURN = "wm.prt.dispatch:SubprocessReturn",
        SVC_SUBRETURN = "wm.prt.dispatch:invokeSubprocessReturn",
        EVT_SUBDONE = "wm.prt.dispatch:SubprocessDone",
        SVC_SUBDONE = "wm.prt.dispatch:invokeSubprocessDone",

        SVC_DISPATCH_STEP = "wm.prt.dispatch:dispatchStep",
        SVC_HANDLE_TIMEOUT = "wm.prt.dispatch:handleTimeout",

        EVT_NULLDOC = "wm.prt.dispatch:nullDoc",
        EVT_SIGNAL = "wm.prt.dispatch:Signal",

        //This is used so we define PE creates a doctype based on output type
        EVT_TRANSITION_VOL = "wm.prt.dispatch:ProcessTransitionVol",

        EVT_WEBSERVICE_REQUEST = "wm.prt.webservices:WebserviceRequest",

        EVT_WEBSERVICE_REPLY = "wm.prt.webservices:WebserviceReply",

        //To support Process Debugger
        EVT_PROCESS_COMPLETE = "wm.prt.debug:ProcessComplete",

        NULLDOC = "nullDoc",
        //Events between Process Engine and Work Engine
        EVT_CASE_REQUEST = "wm.agileapps:ProcessToCase",
        EVT_CASE_RESPONSE = "wm.agileapps:CaseToProcess";

    /**
     * Lists fifteen of the event names. EVT_RESTART, EVT_SCOMMAND_BULK, EVT_MREQUEST,
     * EVT_CANCEL_PROC_TIMER, EVT_QOS and all SVC_ names are left out. A new event constant joins
     * this list only when it is added here explicitly.
     */
    static public final String EVT_NAMES[] = {
        EVT_SCOMMAND, EVT_TRANSITION, EVT_TRANSITION_VOL, EVT_CALL_ACTIVITY_START,
        EVT_CALL_ACTIVITY_RETURN,
        EVT_SUBSTART, EVT_SUBRETURN, EVT_SUBDONE,
        EVT_NULLDOC, EVT_SIGNAL,
        EVT_WEBSERVICE_REQUEST,
        EVT_WEBSERVICE_REPLY,
        EVT_PROCESS_COMPLETE,
        EVT_CASE_REQUEST,
        EVT_CASE_RESPONSE   };

    /**
     * Holds thirteen names: every entry of EVT_NAMES except EVT_SCOMMAND and EVT_PROCESS_COMPLETE,
     * in a different order, so the two arrays cannot be paired by index.
     */
    static public final String EVT_PROTOBUF_DOCTYPES[] = {
        EVT_SUBSTART, EVT_SUBRETURN, EVT_SUBDONE,
        EVT_NULLDOC, EVT_SIGNAL, EVT_TRANSITION_VOL, EVT_TRANSITION, EVT_CALL_ACTIVITY_START, EVT_CALL_ACTIVITY_RETURN,
        EVT_WEBSERVICE_REQUEST,EVT_WEBSERVICE_REPLY,EVT_CASE_REQUEST,EVT_CASE_RESPONSE     // keys for data elements
    };

    /**
     * The KEY_ constants are plain string names matched by exact text. Changing a value changes
     * which entry is read or written, and two keys with equal text reach the same entry.
     */
    static public final String KEY_IACTION = "Action";
    static public final String KEY_STAT = "ProcessStatus";
    static public final String KEY_RESTART_PARAMETERS = "RestartParameters";
    static public final String KEY_LOCAL_UPDATES_ONLY = "LocalUpdatesOnly";
    static public final String KEY_TRACKCOUNT = "TrackCountChange";
    static public final String KEY_UPDID = "UpdateID";
    static public final String KEY_CORR_TYPE = "CorrelationType";
    static public final String KEY_SUBCOUNT =  "SubprocessCount";
    static public final String KEY_STACK = "__stack";
    static public final String KEY_USER_NAME = "UserName";
    // common pipeline values used internally
    static public final String KEY_PID = "ProcessInstanceID";
    static public final String KEY_MID = "ProcessModelID";
    static public final String KEY_MODEL_VERSION = "ProcessModelVersion";
    static public final String KEY_UPDATE_RUNNING_INSTANCES = "UpdateRunningInstances";
    static public final String KEY_ITERATION = "ProcessIteration";
    static public final String KEY_TGT = "TargetStepID";
    static public final String KEY_TGT_ITERATION = "TargetStepIteration";
    /**
     * "SourceStepID" differs only in letter case from KEY_EXCEPTION_TRANSITION_STEP
     * ("SourceStepId"), so case-sensitive lookups treat them as separate keys.
     */
    static public final String KEY_SRC = "SourceStepID";
    static public final String KEY_TRANS_SRC = "TransitionSourceStepID";
    /**
     * Same text as KEY_QOS_STEPID, so both constants reach one entry when used on the same map.
     */
    static public final String KEY_STEP_ID = "StepID";
    static public final String KEY_SRV_ID = "SourceServerID";
    static public final String KEY_PIPE = "Pipeline";
    // internal environment and properties
    static public final String KEY_ENV = "_env";
    static public final String KEY_UUID = "uuid";
    /**
     * Same text as KEY_JMS_MESSAGE_ID, so either constant reads the same value.
     */
    static public final String KEY_JMS_UUID = "JMSMessageID";
    static public final String KEY_DEAD_PATH = "DeadPath";
    static public final String KEY_DEBUG = "debug";
    static public final String KEY_IS_DEBUG = "IsDebug";
    static public final String KEY_DEBUG_TRACKING = "DebugTracking";
    static public final String KEY_PROCESS_MODELS = "ProcessModels";
    static public final String KEY_EVT = "$$$event$$$";
    static public final String KEY_USE_OPT_VOL = "UseOptimizeVolatileTracking";
    static public final String KEY_INPUT_EXEC = "InputExec";

    // common pipeline values sent by PE clients
    static public final String KEY_STEP_ITER = "StepIteration";
    static public final String KEY_CLIENTID = "ClientID";

    // common values in process audit, engine or activity logs
    static public final String KEY_CONTEXT = "AuditContext";
    /**
     * Same text as KEY_CM_ID.
     */
    static public final String KEY_ID = "id";
    static public final String KEY_PID_CHILD = "ChildProcessInstanceID";
    static public final String KEY_SESSIONID = "SessionID";
    static public final String KEY_STEP_INTO = "ProcessStepInto";

    /**
     * Lives in the same name space as EVT_MREQUEST but is not listed in EVT_NAMES or
     * EVT_PROTOBUF_DOCTYPES.
     */
    static public final String EVT_QOS = "wm.prt.model:QoSChange";
    /**
     * "ModelID" is a different key from KEY_MID ("ProcessModelID"). KEY_QOS_TIMESTAMP, by
     * contrast, holds exactly the text of KEY_TSTAMP.
     */
    static public final String KEY_QOS_MID ="ModelID";
    static public final String KEY_QOS_VERSION = "ModelVersion";
    /**
     * "Username" differs in case from KEY_USER_NAME ("UserName"), so the two are separate keys
     * under exact matching.
     */
    static public final String KEY_QOS_USERNAME = "Username";
    static public final String KEY_QOS_TIMESTAMP = "Timestamp";
    static public final String KEY_QOS_INSTANCELOGGING = "InstanceLogging";
    static public final String KEY_QOS_LOGGINGLEVEL = "LoggingLevel";
    static public final String KEY_QOS_EVENTLOGGINGLEVEL = "EventLoggingLevel";
    static public final String KEY_QOS_LOGTRANSITION = "LogTransitions";
    static public final String KEY_QOS_VOLATILETRACKING = "VolatileTracking";
    static public final String KEY_QOS_VOLATILETRANSITIONS = "VolatileTransitions";
    static public final String KEY_QOS_OPTIMIZELOCALLY = "OptimizeLocally";
    static public final String KEY_QOS_ENABLERESUBMISSION = "EnableResubmission";
    static public final String KEY_QOS_STEPID ="StepID";
    static public final String KEY_QOS_ENABLERESUBMISSIONVALUE ="EnableResubmissionValue";

    /**
     * The enable and disable keys pair up for model ID, model version and servers. Only the enable
     * side has a running-instances key.
     */
    static public final String KEY_ENABLE_MID = "EnableModelID";
    static public final String KEY_ENABLE_MODEL_VERSION = "EnableModelVersion";
    static public final String KEY_ENABLE_MODEL_UPDATE_RUNNING_INSTANCES = "EnableModelUpdateRunningInstances";
    static public final String KEY_ENABLE_SRV = "EnableServers";
    static public final String KEY_DISABLE_MID = "DisableModelID";
    static public final String KEY_DISABLE_MODEL_VERSION = "DisableModelVersion";
    static public final String KEY_DISABLE_SRV = "DisableServers";

    static public final String KEY_TSTAMP = "Timestamp";
    /**
     * "status" equals KEY_WS_STATUS, while KEY_SP_STATUS and KEY_PROF_STAT use "Status", a
     * different key under exact matching.
     */
    static public final String KEY_STATUS = "status";
    static public final String KEY_MESSAGE = "message";
    static public final String KEY_EXECUTION = "execution";

    static public final String KEY_TRACKING = "tracking";
    static public final String KEY_INSTANCE_LOGGING = "instanceLogging";
    /**
     * The tracking keys pair model ID with model version on both sides, while the logging keys at
     * 242 and 243 carry only a model ID.
     */
    static public final String KEY_ENABLE_TRACK_MID = "EnableTrackingModelID";
    static public final String KEY_ENABLE_TRACK_MODEL_VERSION = "EnableTrackingModelVersion";
    static public final String KEY_DISABLE_TRACK_MID = "DisableTrackingModelID";
    static public final String KEY_DISABLE_TRACK_MODEL_VERSION = "DisableTrackingModelVersion";
    static public final String KEY_ENABLE_LOG_MID = "EnableLoggingModelID";
    static public final String KEY_DISABLE_LOG_MID = "DisableLoggingModelID";

    static public final String KEY_SID = "ProcessStepID";
    static public final String KEY_TCOUNT = "TryCount";
    static public final String KEY_LOOP_COUNTER = "LoopCounter";
    static public final String KEY_LSERVER = "LogicalServer";
    static public final String KEY_INTERNALID = "InternalID";
    static public final String KEY_ATTRIBS = "Attributes";
    /**
     * Same text as KEY_CID, declared further down.
     */
    static public final String KEY_CONVID = "ConversationID";
    static public final String KEY_PARTNERID = "PartnerID";
    static public final String KEY_LASTEVENTS = "LastEvents";
    static public final String KEY_PRT_EVENTS = "PRTEvents";
    static public final String KEY_UPROPS = "UserProperties";
    static public final String KEY_PERROR = "perror";
    static public final String KEY_PDATA = "ProcessData";
    static public final String KEY_PRIVATE = "PRTInternal";  // containes TE private data for incoming TE docs
    static public final String KEY_TE_PRIVATE = "_PRT_PRIVATE_PIPELINE_";  // containes PRT data for outgoing TE docs
    static public final String KEY_ROLES = "Roles";
    static public final String KEY_BIZDOCS = "BizDocs";
    static public final String KEY_BIZDOC_TS = "timeStamp";
    static public final String KEY_BIZDOC_LIST = "___bdid___";
    static public final String KEY_PUBDOCS = "PubDocs";
    static public final String KEY_TNIGN = "prtIgnoreDocument";
    static public final String KEY_CANCEL_TRACK = "CancelTrack";
    static public final String KEY_PROCWIDE_ERR_TRACK = "_ProcWideErrTrack_";

    static public final String KEY_TMD_MODELID = "tmdModelId";
    static public final String KEY_TMD_TGT_STEPID = "tmdTargetStepId";
    static public final String KEY_TMD_SRC_STEPID = "tmdSourceStepId";

    // keys for processed layer
    static public final String KEY_PROF_ID = "ProfileID";
    static public final String KEY_PROF_NAME = "ProfileName";
    /**
     * "Type" is also the value of KEY_SP_DYNAMIC_DOC_TYPE.
     */
    static public final String KEY_PROF_TYPE = "Type";
    static public final String KEY_PROF_STAT = "Status";
    static public final String KEY_PROF_PREF = "PreferredProtocol";
    static public final String KEY_PROF_LLOC = "LastSendingLocale";

    static public final String KEY_PROF_STAT_VALS[] = { "New", "Pending", "Active", "Inactive", "Rejected" };
    static public final String KEY_PROF_TYPE_VALS[] = { "TNServer", "TNPartner", "Browser", "Other" };

    static public final String KEY_BDE_SID = "SenderID";
    static public final String KEY_BDE_RID = "ReceiverID";
    static public final String KEY_BDE_USTAT = "UserStatus";

    /**
     * Same text as KEY_CONVID.
     */
    static public final String KEY_CID = "ConversationID";
    static public final String KEY_SIGNAME = "SignalName";
    static public final String KEY_SIGVALUE = "SignalValue";

    // keys for the interpreter to support conversation records
    static public final String KEY_CM_PRIVATE  = "PRTCMInternal";

    /**
     * The KEY_CM_ keys use lower camel case. KEY_CM_ID therefore equals KEY_ID, while KEY_CM_ROLES
     * ("roles") differs from KEY_ROLES ("Roles").
     */
    static public final String KEY_CM_DOCS  = "documents";
    static public final String KEY_CM_SIGS = "signals";
    static public final String KEY_CM_ROLES = "roles";
    static public final String KEY_CM_RECORDS = "records";
    static public final String KEY_CM_PARAMS = "parameters";
    static public final String KEY_CM_UPARAMS = "userParameters";
    static public final String KEY_CM_ID = "id";
    static public final String KEY_CM_LASTEVENTS = "lastEvents";
    static public final String KEY_CM_SYNCH = "synch";
    static public final String KEY_CM_INTID = "internalId";
    static public final String KEY_CM_FOCAL = "focalRole";

    static public final String KEY_CM_ROLENAME = "roleName";
    static public final String KEY_CM_ROLEINFO = "roleInfo";
    static public final String KEY_CM_BINDINGS = "roleBindings";
    /**
     * "partnerId" and KEY_PARTNERID ("PartnerID") differ only in case, so they are two keys.
     */
    static public final String KEY_CM_PARTNERID = "partnerId";
    static public final String KEY_CM_ROLE = "role";
    static public final String KEY_CM_FDINFO = "firstDocInfo";
    static public final String KEY_CM_FDSEND = "sender";
    static public final String KEY_CM_FDRECV = "receiver";
    /**
     * Same text as KEY_DOCUMENT_TYPE.
     */
    static public final String KEY_CM_FDTYPE = "docType";

    static public final String KEY_PACKAGE = "Package";
    /**
     * KEY_FILENAME and the fragment keys form one comma-separated declaration, so all of them
     * carry the modifiers written once at its start.
     */
    static public final String KEY_FILENAME = "Filename",
    // keys for document deployment package processing
    KEY_FRAGMENT = "Fragment",
    KEY_FID = "FragmentID",
    KEY_FRAG_OLD = "ExistingFragments",
    KEY_FRAG_MOD = "ModifiedFragments",
    KEY_FRAG_MIA = "MissingFragments",
    KEY_FRAG_NEW = "NewFragments";

    // keys for newly added elements of the ProcessStep executor context
    static public final String KEY_PARTNERLINK = "PartnerLinkName";
    static public final String KEY_BINDINGTYPE = "BindingType";
    static public final String KEY_BINDINGVALUE = "BindingValue";
    static public final String KEY_CFGFILENAME = "ConfigurationFileName";

    // keys for sub process elements in process step InstanceData
    static public final String
    // in top element of instance data starting subprocess
    KEY_SP_PARENT = "ParentInstanceID",
    KEY_SP_MODEL = "ParentModelID",
    KEY_SP_MODEL_VERSION = "ParentModelVersion",
    KEY_SP_PARENT_STEP = "ParentStepID",
    KEY_SP_PARENT_STEP_ITER = "ParentStepIter",
    KEY_SP_PARENT_LOOP_ITER = "ParentLoopIter",
    KEY_SP_CHILD_PID = "ChildInstanceID",
    KEY_SP_CHILD_RETRY_COUNT = "ChildRetryCount",
    KEY_SP_ESCALATEFAILURE = "EscalateFailure",
    KEY_SP_DOCNAME = "DocName",
    KEY_SP_DOCTYPE = "DocType",
    KEY_SP_DOCDATA = "DocData",

    // in data element containing document data for doc receive
    KEY_SP_DATA = "Data",
    KEY_SP_REQDOCS = "RequiredDocuments",
    KEY_SP_WRAPPER = "Wrapper",

    // for subprocess done reply
    KEY_SP_STATUS = "Status",
    KEY_SP_ERRDATA = "ErrorData",


    //For dynamic subprocess
    KEY_SP_DYNAMIC_NEEDS_REPLY = "NeedsReply",
    KEY_SP_CA_DYNAMIC_MODELS = "CallActivityModels",
    KEY_SP_CA_DYNAMIC_MODEL_ID = "CallActivityModelId",
    KEY_SP_CA_DYNAMIC_WAIT = "WaitForCallActivity",
    KEY_SP_CA_DYNAMIC_OUTPUT_PIPE_NAME = "OutputPipelineName",
    KEY_SP_CA_DYNAMIC_INPUT_PIPELINES = "InputPipelines",

    KEY_SP_DYNAMIC_MODELS = "SubprocessModels",
    KEY_SP_DYNAMIC_INSTANCES = "SubprocessInstances",
    KEY_SP_DYNAMIC_INPUTS = "Inputs",
    KEY_SP_DYNAMIC_DOC = "Document",
    KEY_SP_DYNAMIC_DOC_TYPE = "Type",
    KEY_SP_DYNAMIC_MODEL_ID = "SubprocessModelId",
    KEY_SP_DYNAMIC_REQUIRED_DOCS = "ReturnDocuments",
    KEY_SP_DYNAMIC_INDEX = "Index",
    KEY_SP_DYNAMIC_WAIT = "WaitForSubprocess",

    KEY_SP_STEP_ITER = "StepIter"
    ;



    /**
     * Unlike the surrounding String keys, this is a boxed Integer. Compare it with equals or after
     * unboxing to int, not with == against another Integer.
     */
    static public final Integer KEY_SP_STATUS_ESCALATE_EVENT = 100;

    static public final String
        KEY_ERRTYPE = "ErrorType",
        KEY_ERRDOC = "ErrorDocument";

    // values for document error types
    static public final String
        ETYPE_EXCEPTION = "Exception",
        ETYPE_UDOC= "UnexpectedDoc",
        ETYPE_LDOC = "LateDoc";

    // keys for document correlation management
    static public final String
    KEY_CORR_DOCNAME = "DocumentName",
    KEY_CORR_DOCTYPE = "DocumentType",
    KEY_CORR_DOC = "Document",
    KEY_CORR_ID = "ProcessCorrelationID",
    KEY_CORR_MAPTYPE = "MappingType",
    KEY_CORR_MAPASTN = "CorrelateAsTN",
    KEY_CORR_CREATE = "CreateIfMissing",
    KEY_CORR_CREATED = "Created"
    ;

    // Security keys
    static public final String KEY_AUTH = "auth";

    // web services keys
    static public final String KEY_LOCALHOST = "localhost";

    // wsdl.cnf key values
    static public final String
    // PRT keys, used internally
    KEY_WS_WSDL="wsdl",                            // contains wsdl configuration info
    KEY_WS_INVOKE="wsInvoke",                      // invoke webservice, wsInvokeDoc, provides invoke information
    KEY_WS_REFERENCE="endPointReference",          // EndPointReference
    KEY_WS_WSDLNAME="wsdlName",

   // user response keys - these are returned in the wsInvoke doc to the PE
    KEY_WS_WMWSDL="wmWsdl",                        // wsdl configuration info
    KEY_WS_OPERATIONS="operations",
    KEY_WS_PARTNERROLE="partnerRole",
    KEY_WS_ADDRESS="address",
    KEY_WS_METHOD="method",
    KEY_WS_NAMESPACENAME="namespaceName",
    KEY_WS_LOCALNAME="localName",
    KEY_WS_INPUTSIGNATURE="targetInputSignature",
    KEY_WS_OUTPUTSIGNATURE="targetOutputSignature",
    KEY_WS_SERVICE="service",
    KEY_WS_SOAPACTION="SOAPAction",
    KEY_WS_BINDING="binding",
    KEY_WS_SOAPBINDING="soapBinding",
    KEY_WS_SOAPSTYLE="soapStyle",
    KEY_WS_SOAPTRANSPORT="soapTransport",
    KEY_WS_REQPARMS="reqParms",
    KEY_WS_RESPPARMS="respParms",
    KEY_WS_SOAPKEY="SOAP",                         // running string: SOAP
    KEY_WS_SOAPURI="http://schemas.xmlsoap.org/soap/envelope/",
    KEY_WS_SOAPFAULT="SOAP:Fault",                 // running string: soapFault
    KEY_WS_FAULTCODE="faultcode",
    KEY_WS_FAULTSTRING="faultstring",
    KEY_WS_FAULTACTOR="faultactor",
    KEY_WS_HEADER="header",
    KEY_WS_LINES="lines",
    KEY_WS_STATUS="status",
    KEY_WS_STATUSMESSAGE="statusMessage",
    KEY_WS_PORTTYPE="portType",
    KEY_WS_DOCBASEURI="DocumentBaseURI",
    KEY_WS_CONFIGFILE="wsdl.cnf",                  // for reading configuration file

    //PRT internal keys
    KEY_WS_SOAPRESPONSEDATA="soapResponseData",    // SOAP response data
    KEY_WS_SOAPFAULTDATA="SOAP-FAULT"              // SOAP Fault data
    ;
    /**
     * Holds a key name, unlike the two result codes after it.
     */
    static public final String WS_MESSAGETYPES="MessageTypes";
    /**
     * The result codes are digit strings, not ints, so they must be compared with equals against
     * string values.
     */
    static public final String WS_SOAPSUCCESS="0";
    static public final String WS_SOAPFAULT="1";

    // values allowed for user interactions
    static public final String
    KEY_TM_ABSOLUTE = "absolute",
    KEY_TM_RELATIVE = "relative",
    KEY_TM_RECURRING = "recurring",
    KEY_TM_JOINTIMER = "joinTimeout",
    KEY_TM_STEPTIMER = "stepTimeout",
    KEY_TM_JOINSTEPTIMER = "joinStepTimeout",
    KEY_TM_PROCTIMER = "processTimeout";

    static public final String
    KEY_TM_TIMEREVENT = "TimerEvent",
    KEY_TM_CLASSIFICATION = "Classification";

    // values used by wm.prt.log:writeEntry
    static public final String
    KEY_AL_BRIEFMSG="BriefMessage",
    KEY_AL_FULLMSG="FullMessage",
    KEY_AL_ENTRYTYPE="EntryType";

    // values used by wm.prt.solution:documentNotify
    static public final String
    KEY_HPI_TRIGGER = "triggerName",
    KEY_HPI_DOCTYPE = "documentType",
    KEY_HPI_DOC = "document";

    // values for associated internal ids and correlation ids
    static public final String
    TYPE_TOEVT = "TIMEOUT-FOR-",
    EID_TXEVT = "tx_",
    EID_TOEVT = "tm_",
    EID_PUB = "pub_",
    EID_TRACK = "track_";


    // property settings for the process server engine
    static public final String
        KEY_SRV = "SERVERID",
        PROP_CLEAN_INTV = "watt.prt.cleanInterval",
        DFLT_CLEAN_INTV = "600",
        PROP_PROCESSEXPIRE = "watt.prt.processExpire",
        DFLT_PROCESSEXPIRE = "60",
        PROP_FAILED_PROCESS_EXPIRE = "watt.prt.failedProcessExpire",
        DFLT_FAILED_PROCESS_EXPIRE = "3600",
        PROP_MAXDBRETRIES = "watt.prt.maxdbretries",
        DFLT_MAXDBRETRIES = "360",
        PROP_SLEEP_INTERVAL = "watt.prt.sleepInterval",
        DFLT_SLEEP_INTERVAL = "1",
        PROP_CHECK_DUPLICATE = "watt.prt.checkDuplicates"
    ;

    // property setting for the process server engine content repository
    static public final String
    PROP_FORCE_CLUSTER = "watt.prt.externalcluster",
    PROP_BROADCAST_INTERVAL = "watt.prt.broadcastInterval",
    PROP_MAX_BROADCAST_EVENTS = "watt.prt.maxBroadcastEvents",
    PROP_PUBLISH_EDA_EVENTS = "watt.prt.publishEDAEvents",
    PROP_THRESHOLD="watt.server.control.serverThreadThreshold",
    PROP_MAX_TIMER_THREADS = "watt.prt.maxTimerThreads",
	PROP_PRESERVE_BOUNDARY_TIMER_PIPE = "watt.prt.saveBoundaryTimerPipe",
    DFLT_MAX_TIMER_THREADS = "0",
    PROP_OPTIMIZE_URL = "watt.prt.optimizeBrokerURL",
    DFLT_OPTIMIZE_URL = "nsp://localhost:9000",
    PROP_CONTENT_REPO_HOST = "watt.prt.jcr.host",
    DFLT_CONTENT_REPO_HOST = "localhost",
    PROP_CONTENT_REPO_PORT = "watt.prt.jcr.port",
    DFLT_CONTENT_REPO_PORT = "10999",
    PROP_CONTENT_REPO_USER = "watt.prt.jcr.user",
    DFLT_CONTENT_REPO_USER = "sysadmin",
    PROP_CONTENT_REPO_PASSWORD = "watt.prt.jcr.password",
    DFLT_CONTENT_REPO_PASSWORD = "manage",
    PROP_CONTENT_REPO_PATH = "watt.prt.jcr.path",
    DFLT_CONTENT_REPO_PATH = "mwsRepository",
    DFLT_BROADCAST_INTERVAL = "60",
    DFLT_MAX_BROADCAST_EVENTS = "1000"
    ;

    /**
     * Has no DFLT_ partner, unlike most property names above.
     */
    static public final String
        PROP_AUDIT_LOG_ATREST = "watt.prt.auditLogProcessAtRest";


    /**
     * Every DFLT_ value in this class is a String, including numeric ones such as DFLT_CLEAN_INTV,
     * so a caller converts it before doing arithmetic.
     */
    static public final String PROP_TO_INVOKEAS = "watt.prt.reap.invokeas";
    static public final String DFLT_TO_INVOKEAS = "Administrator";

    static public final String PROP_TRANSPORT = "watt.prt.transport.default";
    static public final String DFLT_TRANSPORT = "webMethods Messsaging";

    // define contants used for backward data compatility
    static public final int TOOL_VERSION_7 = 4;

    //Key used by TDE to signify writing logs to step manager
    static public final String KEY_PRT_TDE_LOG_STEPS = "_PRT_TDE_LOG_STEP_DATA_";

    static public final String KEY_TE_CALLBACK = "CallbackData";  // called for TE activity done

    //Key to save analytics flag for Stage Activiy
    static public final String KEY_PRT_TDE_ANALYTICS = "_PRT_TDE_ANALYTICS_ENABLED_";

    // Key used in MWS for holding current JMS Connection Alias
    static public final String KEY_NONTRANSACTIONAL_JMS_CONNECTION_ALIAS = "PE_NONTRANSACTIONAL_ALIAS";

    static public final String KEY_BROADCAST_TOPIC = "PEBroadcastTopic";
    static public final String KEY_RESTART_TOPIC = "PERestartTopic";
    /**
     * Holds the string "0", not an int, so it matches only the same text.
     */
    static public final String KEY_JMS_TRANSACTION_TYPE = "0";
    static public final String KEY_JMS_ASSOCIATION_TYPE = "WM";

    // segregated service triggers
    static public final String
    KEY_BROADCAST_TRIGGER = "wm.prt.status:BroadcastTrigger",
        KEY_RESTART_TRIGGER = "wm.prt.status:RestartTrigger",
        KEY_CONTROL_TRIGGER = "wm.prt.status:controlTrigger"
    ;
    // JMS publish specific
    static public final String KEY_PRT_USE_CSQ = "_PRT_SUPER_SECRET_USE_CSQ_KEY";
    /**
     * These pipeline keys are distinct from the short JMS keys that follow. For instance,
     * KEY_PRT_USE_CSQ and KEY_JMS_USE_CSQ ("useCSQ") name different entries.
     */
    static public final String KEY_PRT_JMS_DESTINATION = "_PRT_SUPER_SECRET_JMS_DESTINATION_KEY";
    static public final String KEY_PRT_JMS_DESTINATION_TYPE = "_PRT_SUPER_SECRET_JMS_DESTINATION_TYPE_KEY";
    static public final String KEY_PRT_JMS_PROPERTIES = "_PRT_SUPER_SECRET_JMS_PROPERTIES_KEY";
    static public final String KEY_JMS_CONNECTION_ALIAS_NAME = "connectionAliasName";
    static public final String KEY_JMS_DESTINATION_NAME = "destinationName";
    static public final String KEY_JMS_DESTINATION_TYPE = "destinationType";
    static public final String KEY_JMS_DELIVERY_MODE = "deliveryMode";
    static public final String KEY_JMS_PRIORITY = "priority";
    static public final String KEY_JMS_TIME_TO_LIVE = "timeToLive";
    static public final String KEY_JMS_BODY = "body";
    /**
     * Same text as KEY_WS_HEADER.
     */
    static public final String KEY_JMS_HEADER = "header";
    /**
     * Same text as KEY_EDA_PROPERTIES.
     */
    static public final String KEY_JMS_PROPERTIES = "properties";
    static public final String KEY_JMS_DATA = "data";
    /**
     * Same text as KEY_HPI_DOCTYPE.
     */
    static public final String KEY_JMS_DOCUMENT_TYPE = "documentType";
    /**
     * Same text as the JMSMessage constant declared near the end.
     */
    static public final String KEY_JMS_MESSAGE = "JMSMessage";
    /**
     * Same text as KEY_JMS_UUID.
     */
    static public final String KEY_JMS_MESSAGE_ID = "JMSMessageID";
    static public final String KEY_JMS_TIMESTAMP = "JMSTimestamp";
    static public final String KEY_JMS_USE_CSQ ="useCSQ";
    static public final String KEY_JMS_TRANSITION_TYPE ="Transition";

    /**
     * Five distinct int codes, 0 to 4, in one declaration. Because they are compile-time
     * constants, they can serve as switch case labels.
     */
    public static final int
    READY_FOR_EXECUTION = 0,
    NOT_READY_FOR_EXECUTION = 1,
    ALREADY_HANDLED = 2,
    UNSATISFIED_JOIN = 3,
    XOR_DROP = 4;

    //Exception transition tags
    static public final String KEY_EXCEPTION_TRANSITION = "ExceptionTransitionInfo";
    /**
     * "SourceStepId" differs only in case from KEY_SRC ("SourceStepID").
     */
    static public final String KEY_EXCEPTION_TRANSITION_STEP = "SourceStepId";
    static public final String KEY_EXCEPTION_TRANSITION_STEP_ITERATION = "SourceStepIteration";
    static public final String KEY_EXCEPTION_TRANSITION_MESSAGE = "ErrorMessage";
    static public final String KEY_EXCEPTION_TRANSITION_TYPE = "ExceptionType";

    static public final String KEY_SUSPEND_ALL_FLAG = "SuspendAll";
    static public final String KEY_RESUME_ALL_FLAG = "ResumeAll";

    static public final String KEY_MID_MODE_ALL = "All";
    /**
     * Same text as KEY_CM_FDTYPE.
     */
    static public final String KEY_DOCUMENT_TYPE ="docType";

    static public final String KEY_INSTANCE_FILE_PATH = "instanceFilePath";
    static public final String KEY_INSTANCE_NAME = "instanceName";
    static public final String KEY_INSTANCE_BYTESTREAM = "instanceByteStream";
    static public final String KEY_TEMPLATE_NAME = "templateName";

    //Event keys
    static public final String KEY_EDA_PROPERTIES = "properties";
    static public final String KEY_EDA_EVENT_TYPE = "$Event$Type";

	/**
	 * The three keys carry an "evt:" prefix and so do not collide with the unprefixed
	 * KEY_JMS_HEADER or KEY_JMS_BODY.
	 */
	static public final String KEY_EDA_HEADER = "evt:Header";
	static public final String KEY_EDA_TYPE   = "evt:Type";
	static public final String KEY_EDA_BODY   = "evt:Body";
    static public final String KEY_EDA_XMLDATA = "xmldata";
    static public final String KEY_EDA_DOCTYPE = "documentTypeName";
	/**
	 * The two conversion service names differ only in the segment before ":eventToDocument".
	 */
	static public final String KEY_EDAEVENT_TO_ISDOC_SVC = "pub.event.eda:eventToDocument";
    static public final String KEY_NERVEEVENT_TO_ISDOC_SVC = "pub.event.nerv:eventToDocument";
    static public final String KEY_PRT_EDA_EVENT_TYPE_NAME = "eventTypeName";
    static public final String EDA_TRIGGER = "EDA";
    static public final String PRT_HANDLE_EDA_SERVICE = "wm.prt.dispatch:handleEDAEvent";

    /**
     * Same text as KEY_JMS_MESSAGE.
     */
    public static final String JMSMessage = "JMSMessage";
	public static final String Event = "eda:Event";
    /**
     * Declared as Object rather than String, so it is not a compile-time constant. It cannot be a
     * switch case label, and it needs a cast wherever a String is required.
     */
    static public final Object KEY_EVENTBUS = "EventBus";
    static public final String JMS_CONNECTION_PROTOCOL = "associationType";
    /**
     * JNDI_ALIAS_NAME and JNDI_ALIAS_NAME1 differ by the "jndi_" prefix, so they name two separate
     * keys.
     */
    static public final String JNDI_ALIAS_NAME = "jndi_jndiAliasName";
    static public final String JNDI_ALIAS_NAME1 ="jndiAliasName";
    static public final String IS_NIRVANA = "isNirvana";
    static public final String IS_BROKER = "isBroker";
    static public final String JNDI_URL = "providerURL";
    /**
     * Two colons, so a single colon, as used in the event names above, does not match this
     * delimiter.
     */
    public static final String NIRVANA_TOPIC_NAME_DELIMITER = "::";
}
