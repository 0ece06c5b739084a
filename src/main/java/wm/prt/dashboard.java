/*
 * Collects the runtime state of process models and the process engine into pipeline IData records
 * for the dashboard services, and can write snapshots of that state to dashboard.xml and
 * dashboard.txt in the WmPRT package's pub directory. The public service methods each take the
 * pipeline, read inputs from it through a cursor and insert their results back into it. saveToXML
 * turns parallel string arrays already in the pipeline into DOM sections through the private
 * append* builders and records the written path in the static lastSavedXML, which the lastSavedXML
 * service then reports or clears. saveTextFile calls several of the gathering services in turn,
 * each into a fresh IData, and flattens every result to text with formatOutput. mainMenu reads the
 * section, item and URL arrays that are built from sectionsList during class initialization.
 */
package wm.prt;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.IntegrationServer;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.eforms.CRManager;
import com.wm.app.prt.eforms.EFormCRManager;
import com.wm.app.prt.eforms.ListenerManager;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTStepOutputDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds only static members; the public methods are the service entry points and read and write
 * the pipeline passed to them, while the private helpers build one part of a result each.
 */
public class dashboard
{
    /**
     * Passed with a method name to ServiceUtils.rethrow so that a caught exception is rethrown as
     * a ServiceException tagged with this interface name.
     */
    private static final String IFC = "wm.prt.dashboard";

    /**
     * Output key for model records: getProcessDetails puts a single IData under it, while
     * getAllModels and getProcessSettings put a sorted IData array.
     */
    protected static final String KEY_MODELS = "models";

	protected static final String KEY_NAME = "name";

	protected static final String KEY_VALUE = "value";

    /**
     * Key for a string of the step IDs whose resubmission is enabled, each ID followed by one
     * space.
     */
    private static final String KEY_ENABLERESUBMISSION_TRUE_LIST = "EnableResubmissionTrueList";

    /**
     * Key for the array of {StepID} records of the steps with resubmission enabled; it holds null
     * when no step qualifies.
     */
    private static final String KEY_ENABLERESUBMISSION_TRUE_IDATA = "EnableResubmissionTrueArray";

	private static final String KEY_PROCESS_ENABLED = "Enabled";

    private static final String KEY_USES_JMS = "UsesJMS";
    
    private static final String KEY_SINGLE_SERVER = "SingleServer";
    
    private static final String KEY_EXPRESS_PIPELINE = "ExpressPipeline";

    /**
     * The five process audit list keys hold parallel string arrays; entry i of each array
     * describes the same logger, and the logger name array sets the count.
     */
    private static final String KEY_PROC_AUDIT_LOGGER_NAME_LIST = "loggerNameList";

    private static final String KEY_PROC_AUDIT_ENABLED_LIST = "enabledList";

    private static final String KEY_PROC_AUDIT_MODE_LIST = "modeList";

    private static final String KEY_PROC_AUDIT_GUARANTEED_LIST = "guaranteedList";

    private static final String KEY_PROC_AUDIT_DESTINATION_LIST = "destinationList";

    /**
     * Key under which getJDBCPoolSettings puts its array of pool records.
     */
    private static final String KEY_POOLS = "pools";

    /**
     * These five names serve both as XML element names in appendJDBCConnections and as field keys
     * in the pool records that getJDBCPoolSettings builds.
     */
    private static final String KEY_FUNCTIONNAME = "FunctionName";

    private static final String KEY_ALIASNAME = "AliasName";

    private static final String KEY_MINIMUMCONNECTIONS = "MinimumConnections";

    private static final String KEY_MAXIMUMCONNECTIONS = "MaximumConnections";

    private static final String KEY_IDLETIMEOUT = "IdleTimeout";
    
    private static final String KEY_FUNCTIONS = "functions";

    /**
     * Field keys read from each function record returned by the functional definitions service.
     */
    private static final String KEY_FUNCTION_DOT_NAME = "function.name";

    private static final String KEY_FUNCTIONPOOL = "function.pool";

    /**
     * getJDBCPoolSettings collects only functions with these two names and stops scanning once it
     * has found both.
     */
    private static final String POOL_PROCESSAUDIT = "ProcessAudit";

    private static final String POOL_PROCESSENGINE = "ProcessEngine";

    /**
     * Input key of the pool alias lookup; the next three keys are read from its output.
     */
    private static final String KEY_POOL = "pool";

    private static final String KEY_POOLIDLE = "pool.idle";

    private static final String KEY_POOLMINCON = "pool.mincon";

    private static final String KEY_POOLMAXCON = "pool.maxcon";

    /**
     * Parallel arrays that appendJDBCConnections reads for the jdbcConnections XML section; the
     * function name array sets the count.
     */
    private static final String KEY_JDBC_FUNCTIONLIST = "jdbcFunctionNameList";

    private static final String KEY_JDBC_ALIASLIST = "jdbcAliasNameList";

    private static final String KEY_JDBC_MINCONNLIST = "jdbcMinConnectionsList";

    private static final String KEY_JDBC_MAXCONNLIST = "jdbcMaxConnectionsList";

    private static final String KEY_JDBC_TIMEOUTLIST = "jdbcIdleTimeoutList";

    /**
     * The twelve process list keys hold parallel arrays read by appendProcessSettings; the model
     * ID array sets the count and each other array must be at least that long.
     */
    private static final String KEY_PROCESS_MODELLIST = "processModelIDList";

    private static final String KEY_PROCESS_ENABLEDLIST = "processEnabledList";

    private static final String KEY_PROCESS_VERSIONLIST = "processModelVersionList";

    private static final String KEY_PROCESS_LOGGINGLIST = "processLoggingLevelList";

    private static final String KEY_PROCESS_LOGTRANSLIST = "processLogTransitionsList";

    private static final String KEY_PROCESS_VOLATILETRACKLIST = "processVolatileTrackingList";

    private static final String KEY_PROCESS_VOLATILETRANSLIST = "processVolatileTransitionsList";

    private static final String KEY_PROCESS_OPTIMIZELIST = "processOptimizeLocallyList";
    
    private static final String KEY_PROCESS_USESJMSLIST = "processUsesJMSList";
    
    private static final String KEY_PROCESS_SINGLESERVERLIST = "processSingleServerList";
    
    private static final String KEY_PROCESS_EXPRESSPIPELINELIST = "processExpressPipelineList";
    
    private static final String KEY_PROCESS_STEPIDLIST = "processStepIDsList";

    /**
     * Scalar thread and throttle values; appendTriggers writes them into the XML only when a
     * trigger list is present.
     */
    private static final String KEY_DOC_RETRIEVAL = "currentNumberDocumentRetrievalThreads";

    private static final String KEY_TRIGGER_EXEC = "currentNumberTriggerExecutionThreads";

    private static final String KEY_MAX_DOC_RETRIEVAL = "maximumDocumentRetrievalThreadsPct";
    
    private static final String KEY_MAX_TRIGGER_EXEC = "maximumTriggerExecutionThreadsCount";

    private static final String KEY_TRIGGER_DOC_STORE = "triggerDocumentStoreThrottle";

	private static final String KEY_TRIGGER_EXEC_THROTTLE = "triggerExecutionThreadsThrottle";

    /**
     * Per-trigger parallel arrays; the trigger name array sets the count for the other nine.
     */
    private static final String KEY_TRIGGERLIST = "triggerList";

	private static final String KEY_RETLIST = "triggerRetrievalStatusList";    
    private static final String KEY_QUEUECAPACITYLIST = "triggerQueueCapacityList";

	private static final String KEY_QUEUEREFILLLIST = "triggerQueueRefillLevelList";    
    private static final String KEY_PROCLIST = "triggerProcessingStatusList";    
    private static final String KEY_PROCMODELIST = "triggerProcessingModeList";    
    private static final String KEY_MAXTHREADSLIST = "triggerMaximumThreadsList";    
    private static final String KEY_CURTHREADSLIST = "triggerCurrentThreadsList";

    private static final String KEY_VOLATILEQUEUELIST = "triggerVolatileQueueList";

	private static final String KEY_PERSISITEDQUEUELIST = "triggerPersistedQueueList";
	
    /**
     * Per-service parallel arrays; the service name array sets the count.
     */
    private static final String KEY_SERVICENAMELIST = "serviceNameList";

	private static final String KEY_SERVICEACCESSLIST = "serviceAccessTotalList";
	
	private static final String KEY_SERVICEACCLASTLIST = "serviceAccessLastList";

    private static final String KEY_SERVICECACHEDLIST = "serviceCachedList";

    private static final String KEY_SERVICEPREFETCHEDLIST = "servicePrefetchedList";    

	/**
	 * The two JMS throttle values are written into the XML even when no JMS trigger list is
	 * present.
	 */
	private static final String KEY_JMS_POOL = "jmsThreadPoolThrottle";
	
	private static final String KEY_JMS_PROC = "jmsProcessingThrottle";
	
	private static final String KEY_JMSTRIGGERLIST = "jmsTriggerNameList";
	
	private static final String KEY_JMSALIASLIST = "jmsAliasNameList";
	
	private static final String KEY_JMSDESTLIST = "jmsDestinationList";
	
    private static final String KEY_JMSPROCMODELIST = "jmsProcessingModeList";

    private static final String KEY_JMSMAXTHREADSLIST = "jmsMaxThreadsList";

    private static final String KEY_JMSCURTHREADSLIST = "jmsCurrentThreadsList";
    
    private static final String KEY_JMSENABLEDLIST = "jmsEnabledList";

	/**
	 * Optional JMS error text; appendJMSTriggers adds its element only when the key holds a value.
	 */
	private static final String KEY_JMS_ERROR = "jmsError";
	
	/**
	 * Boolean pipeline flag; saveToXML writes a file only when it is Boolean true.
	 */
	private static final String KEY_SAVE_XML = "SaveXML";
	
	/**
	 * Output key of the lastSavedXML service: an HTML fragment linking the saved file, or an empty
	 * string.
	 */
	private static final String KEY_XML_HREF = "xmlHREF";
	
    /**
     * Package name whose pub directory receives dashboard.xml and dashboard.txt.
     */
    private static final String PRT = "WmPRT";
    
    /**
     * Attribute name put on every setting element the XML builders create.
     */
    private static final String PERF_RECOMMEND = "RECOMMENDATIONS";
    
    /**
     * The builders in this class only ever write ALERTS[0], so each setting element carries
     * RECOMMENDATIONS="NONE".
     */
    private static final String[] ALERTS =
    		new String[] {"NONE", "CLEAR", "WARNING", "ALERT"};
    
    private static final String KEY_CLUSTERED = "clustered";
    
    private static final String KEY_CLUSTER_CACHE = "clusterCache";

    /**
     * Pipeline keys of the engine settings shown on the XML home page; entry i pairs with the
     * display label at the same index of PRT_TABLE_NAME, so both arrays must keep the same order
     * and length (13 each).
     */
    private static final String[] PRT_TABLE =
    		new String[] {"dbRetries", "sleepTime", "cleanInterval", "processExpire",
	        "failedProcessExpire", "checkDuplicates", "optimizeRefProcess",
	        "cacheCleanupInterval", "maxCacheBufferSize", KEY_CLUSTERED, KEY_CLUSTER_CACHE,
	        "sleepLockInterval", "brokerURL"};

    /**
     * Labels for the PRT_TABLE keys; appendPRTHomePage loops over PRT_TABLE's length and indexes
     * this array with the same counter.
     */
    private static final String[] PRT_TABLE_NAME =
    		new String[] {"Database Operation Retry Limit", "Database Operation Retry Interval (sec)",
    		"Database Cleanup Interval (sec)", "Completed Process Expiration (sec)",
    		"Failed Process Expiration (sec)", "Duplicate Event Detection","Optimize Referenced Process Execution",
    		"Instance Cache Cleanup Interval (sec)", "Maximum Cache Buffer Size",
            "Clustered", "Using Cluster Cache", "Clustered Join Lock Retry Interval (ms)", "JMS Server URL"};

    /**
     * Canonical path of the dashboard.xml last written by saveToXML; it is shared by all callers,
     * is set only after a successful write and is reset by the lastSavedXML service when that file
     * no longer exists.
     */
    private static String lastSavedXML = "";

    /**
     * Target and data of the processing instruction that links the generated XML to the
     * dashboardxsl.xml stylesheet in the same directory.
     */
    private static final String XMLHEADER = "xml-stylesheet";
    
    private static final String XSLPROCESSING = "type=\"text/xsl\" " +
			"href=\"dashboardxsl.xml\"";

    
    /**
     * Builds the prtHome element with one Setting child per PRT_TABLE key, each holding the
     * display label as Name and the pipeline's string value for that key as Value.
     */
    private static Element appendPRTHomePage(Document doc, IDataCursor cursor)
    {
        Element prtHome = doc.createElement("prtHome");
        Element[] prtSettings = new Element[PRT_TABLE.length];
        
        for( int lp = 0; lp < PRT_TABLE.length; lp++)
        {
            prtSettings[lp] = doc.createElement("Setting");
            prtSettings[lp].setAttribute(PERF_RECOMMEND, ALERTS[0]);

            Element name  = doc.createElement("Name");
            name.appendChild(doc.createTextNode(PRT_TABLE_NAME[lp]));
            prtSettings[lp].appendChild(name);

            Element value  = doc.createElement("Value");
            value.appendChild(doc.createTextNode(IDataUtil.getString(cursor, PRT_TABLE[lp])));
            prtSettings[lp].appendChild(value);
                
            prtHome.appendChild(prtSettings[lp]);            
        }
        return prtHome;
    }
    
    /**
     * Builds processAuditSettings with one child per logger name; a missing logger name array
     * yields an empty element, and a shorter or missing companion array fails with an index or
     * null-pointer error.
     */
    private static Element appendProcessAuditSettings(Document doc, IDataCursor cursor)
    {
        Element processAuditSettings = doc.createElement("processAuditSettings");
        String[] loggerName = IDataUtil.getStringArray(cursor, KEY_PROC_AUDIT_LOGGER_NAME_LIST);
        String[] enabled = IDataUtil.getStringArray(cursor, KEY_PROC_AUDIT_ENABLED_LIST);
        String[] mode = IDataUtil.getStringArray(cursor, KEY_PROC_AUDIT_MODE_LIST);
        String[] guaranteed = IDataUtil.getStringArray(cursor, KEY_PROC_AUDIT_GUARANTEED_LIST);
        String[] destination = IDataUtil.getStringArray(cursor, KEY_PROC_AUDIT_DESTINATION_LIST);
        
        if (loggerName != null)
        {
            Element[] settings = new Element[loggerName.length];
            
            for (int lp = 0; lp < loggerName.length; lp++ )
            {
                // Each audit logger entry is written under the tag jdbcConnection, the same tag
                // the JDBC connection section uses.
                settings[lp] = doc.createElement("jdbcConnection");
                settings[lp].setAttribute(PERF_RECOMMEND, ALERTS[0]);

                addElementToXML(doc, loggerName[lp], settings[lp], "LoggerName");
                addElementToXML(doc, enabled[lp], settings[lp], "Enabled");
                addElementToXML(doc, mode[lp], settings[lp], "Mode");
                addElementToXML(doc, guaranteed[lp], settings[lp], "Guaranteed");
                addElementToXML(doc, destination[lp], settings[lp], "Destination");
                
                processAuditSettings.appendChild(settings[lp]);
            }
        }
        return processAuditSettings;
    }

    /**
     * Builds jdbcConnections with one jdbcConnection child per function name, each holding the
     * function, alias, minimum and maximum connections and idle timeout at the same index.
     */
    private static Element appendJDBCConnections(Document doc, IDataCursor cursor)
    {
        Element jdbcConnections = doc.createElement("jdbcConnections");
        String[] jdbcFunctionName = IDataUtil.getStringArray(cursor, KEY_JDBC_FUNCTIONLIST);
        String[] jdbcAliasName = IDataUtil.getStringArray(cursor, KEY_JDBC_ALIASLIST);
        String[] jdbcMinConnections = IDataUtil.getStringArray(cursor, KEY_JDBC_MINCONNLIST);
        String[] jdbcMaxConnections = IDataUtil.getStringArray(cursor, KEY_JDBC_MAXCONNLIST);
        String[] jdbcIdleTimeout = IDataUtil.getStringArray(cursor, KEY_JDBC_TIMEOUTLIST);
        
        if (jdbcFunctionName != null)
        {
            Element[] jdbcSettings = new Element[jdbcFunctionName.length];
            
            for (int lp = 0; lp < jdbcFunctionName.length; lp++ )
            {
                jdbcSettings[lp] = doc.createElement("jdbcConnection");
                jdbcSettings[lp].setAttribute(PERF_RECOMMEND, ALERTS[0]);
                
                addElementToXML(doc, jdbcFunctionName[lp], jdbcSettings[lp], KEY_FUNCTIONNAME);
                addElementToXML(doc, jdbcAliasName[lp], jdbcSettings[lp], KEY_ALIASNAME);
                addElementToXML(doc, jdbcMinConnections[lp], jdbcSettings[lp], KEY_MINIMUMCONNECTIONS);
                addElementToXML(doc, jdbcMaxConnections[lp], jdbcSettings[lp], KEY_MAXIMUMCONNECTIONS);
                addElementToXML(doc, jdbcIdleTimeout[lp], jdbcSettings[lp], KEY_IDLETIMEOUT);
                jdbcConnections.appendChild(jdbcSettings[lp]);
            }
        }
        return jdbcConnections;
    }

    /**
     * Appends to root a child named elementName that wraps value as its only text node.
     */
    private static void addElementToXML(Document doc, String value, Element root,
    		String elementName)
    {
        Element newElement = doc.createElement(elementName);
        newElement.appendChild(doc.createTextNode(value));
        root.appendChild(newElement);
    }

    /**
     * Builds processSettings with one processSetting per model ID, copying the twelve parallel
     * values at the same index into child elements.
     */
    private static Element appendProcessSettings(Document doc, IDataCursor cursor)
    {
        Element qos = doc.createElement("processSettings");
        String[] processModelID = IDataUtil.getStringArray(cursor, KEY_PROCESS_MODELLIST);
        String[] processEnabled = IDataUtil.getStringArray(cursor, KEY_PROCESS_ENABLEDLIST);
        String[] processModelVersion = IDataUtil.getStringArray(cursor, KEY_PROCESS_VERSIONLIST);
        String[] processLoggingLevel = IDataUtil.getStringArray(cursor, KEY_PROCESS_LOGGINGLIST);
        String[] processLogTransitions = IDataUtil.getStringArray(cursor, KEY_PROCESS_LOGTRANSLIST);
        String[] processVolatileTracking = IDataUtil.getStringArray(cursor, KEY_PROCESS_VOLATILETRACKLIST);
        String[] processVolatileTransitions = IDataUtil.getStringArray(cursor, KEY_PROCESS_VOLATILETRANSLIST);
        String[] processOptimizeLocally = IDataUtil.getStringArray(cursor, KEY_PROCESS_OPTIMIZELIST);
        String[] processUsesJMS = IDataUtil.getStringArray(cursor, KEY_PROCESS_USESJMSLIST);
        String[] processSingleServer = IDataUtil.getStringArray(cursor, KEY_PROCESS_SINGLESERVERLIST);
        String[] processExpressPipeline = IDataUtil.getStringArray(cursor, KEY_PROCESS_EXPRESSPIPELINELIST);
        String[] processStepIDs = IDataUtil.getStringArray(cursor, KEY_PROCESS_STEPIDLIST);
        if (processModelID != null)
        {
            Element[] processSettings = new Element[processModelID.length];
            
            for (int lp = 0; lp < processModelID.length; lp++ )
            {
                processSettings[lp] = doc.createElement("processSetting");
                processSettings[lp].setAttribute(PERF_RECOMMEND, ALERTS[0]);
                
                addElementToXML(doc, processModelID[lp], processSettings[lp], "ModelID");
                addElementToXML(doc, processEnabled[lp], processSettings[lp], KEY_PROCESS_ENABLED);
                addElementToXML(doc, processModelVersion[lp], processSettings[lp], "ModelVersion");
                addElementToXML(doc, processLoggingLevel[lp], processSettings[lp], "LoggingLevel");
                addElementToXML(doc, processLogTransitions[lp], processSettings[lp], "LogTransitions");
                addElementToXML(doc, processVolatileTracking[lp], processSettings[lp], "VolatileTracking");
                addElementToXML(doc, processVolatileTransitions[lp], processSettings[lp], "VolatileTransitions");
                addElementToXML(doc, processOptimizeLocally[lp], processSettings[lp], "OptimizeLocally");
                addElementToXML(doc, processUsesJMS[lp], processSettings[lp], "UsesJMS");
                addElementToXML(doc, processSingleServer[lp], processSettings[lp], "SingleServer");
                addElementToXML(doc, processExpressPipeline[lp], processSettings[lp], "ExpressPipeline");
                addElementToXML(doc, processStepIDs[lp], processSettings[lp], "StepIDs");
                qos.appendChild(processSettings[lp]);
            }
        }
        return qos;
    }

    /**
     * Builds the triggers element: the six global thread and throttle values come first, followed
     * by one triggerSetting per trigger name; without a trigger name array the element stays
     * empty, global values included.
     */
    private static Element appendTriggers(Document doc, IDataCursor cursor)
    {
        Element triggers = doc.createElement("triggers");
        String currentRetThreads = IDataUtil.getString(cursor, KEY_DOC_RETRIEVAL);
        String currentExecThreads = IDataUtil.getString(cursor, KEY_TRIGGER_EXEC);
        String maxRetThreads = IDataUtil.getString(cursor, KEY_MAX_DOC_RETRIEVAL);
        String maxExecThreads = IDataUtil.getString(cursor, KEY_MAX_TRIGGER_EXEC);
        String queueCapacityThrottle = IDataUtil.getString(cursor, KEY_TRIGGER_DOC_STORE);
        String execThreadsThrottle = IDataUtil.getString(cursor, KEY_TRIGGER_EXEC_THROTTLE);
        String[] triggerName = IDataUtil.getStringArray(cursor, KEY_TRIGGERLIST);
        String[] triggerRetrievalStatus = IDataUtil.getStringArray(cursor, KEY_RETLIST);
        String[] triggerQueueCapacity = IDataUtil.getStringArray(cursor, KEY_QUEUECAPACITYLIST);
        String[] triggerQueueRefillLevel = IDataUtil.getStringArray(cursor, KEY_QUEUEREFILLLIST);
        String[] triggerProcessingStatus = IDataUtil.getStringArray(cursor, KEY_PROCLIST);
        String[] triggerProcessingMode = IDataUtil.getStringArray(cursor, KEY_PROCMODELIST);
        String[] triggerMaximumThreads = IDataUtil.getStringArray(cursor, KEY_MAXTHREADSLIST);
        String[] triggerCurrentThreads = IDataUtil.getStringArray(cursor, KEY_CURTHREADSLIST);
        String[] triggerVolatileQueue = IDataUtil.getStringArray(cursor, KEY_VOLATILEQUEUELIST);
        String[] triggerPersistedQueue = IDataUtil.getStringArray(cursor, KEY_PERSISITEDQUEUELIST);

        if (triggerName != null)
        {
            // The global values are added inside the null check, so they only appear when
            // per-trigger data is present too.
            Element[] triggerSettings = new Element[triggerName.length];
            
            addElementToXML(doc, currentRetThreads, triggers, "currentRetThreads");
            addElementToXML(doc, currentExecThreads, triggers, "currentExecThreads");
            addElementToXML(doc, maxRetThreads, triggers, "maxRetThreads");
            addElementToXML(doc, maxExecThreads, triggers, "maxExecThreads");
            addElementToXML(doc, queueCapacityThrottle, triggers, "queueCapacityThrottle");
            addElementToXML(doc, execThreadsThrottle, triggers, "execThreadsThrottle");

            for (int lp = 0; lp < triggerName.length; lp++ )
            {
                triggerSettings[lp] = doc.createElement("triggerSetting");
                triggerSettings[lp].setAttribute(PERF_RECOMMEND, ALERTS[0]);

                addElementToXML(doc, triggerName[lp], triggerSettings[lp], "triggerName");                
                addElementToXML(doc, triggerRetrievalStatus[lp], triggerSettings[lp], "RetrievalStatus");
                addElementToXML(doc, triggerQueueCapacity[lp], triggerSettings[lp], "QueueCapacity");
                addElementToXML(doc, triggerQueueRefillLevel[lp], triggerSettings[lp], "QueueRefillLevel");
                addElementToXML(doc, triggerProcessingStatus[lp], triggerSettings[lp], "ProcessingStatus");
                addElementToXML(doc, triggerProcessingMode[lp], triggerSettings[lp], "ProcessingMode");
                addElementToXML(doc, triggerMaximumThreads[lp], triggerSettings[lp], "MaximumThreads");
                // The child for the current thread count is named triggerCurrentThreads, whereas
                // its neighbours carry no trigger prefix.
                addElementToXML(doc, triggerCurrentThreads[lp], triggerSettings[lp], "triggerCurrentThreads"); 
                addElementToXML(doc, triggerVolatileQueue[lp], triggerSettings[lp], "VolatileQueue");
                addElementToXML(doc, triggerPersistedQueue[lp], triggerSettings[lp], "PersistedQueue");
                
                triggers.appendChild(triggerSettings[lp]);
            }
        }
        return triggers;
    }
    /**
     * Builds jmsTriggers: the two throttle values always come first, then one jmsTriggerSetting
     * per JMS trigger name, then an optional jmsError child.
     */
    private static Element appendJMSTriggers(Document doc, IDataCursor cursor)
    {
        Element jmsTriggers = doc.createElement("jmsTriggers");
        String threadPoolThrottle = IDataUtil.getString(cursor, KEY_JMS_POOL);
        String threadProcessingThrottle = IDataUtil.getString(cursor, KEY_JMS_PROC);
        String[] jmsTriggerName = IDataUtil.getStringArray(cursor, KEY_JMSTRIGGERLIST);
        String[] jmsAliasName = IDataUtil.getStringArray(cursor, KEY_JMSALIASLIST);
        String[] jmsDestination = IDataUtil.getStringArray(cursor, KEY_JMSDESTLIST);
        String[] jmsProcessingMode = IDataUtil.getStringArray(cursor, KEY_JMSPROCMODELIST);
        String[] jmsMaxThreads = IDataUtil.getStringArray(cursor, KEY_JMSMAXTHREADSLIST);
        String[] jmsCurrentThreads = IDataUtil.getStringArray(cursor, KEY_JMSCURTHREADSLIST);
        String[] jmsEnabled = IDataUtil.getStringArray(cursor, KEY_JMSENABLEDLIST);
        String jmsError = IDataUtil.getString(cursor, KEY_JMS_ERROR);

        addElementToXML(doc, threadPoolThrottle, jmsTriggers, "jmsThreadPool");
        addElementToXML(doc, threadProcessingThrottle, jmsTriggers, "jmsProcessingThread");

        if (jmsTriggerName != null)
        {
            Element[] jmsTriggerSettings = new Element[jmsTriggerName.length];

            for (int lp = 0; lp < jmsTriggerName.length; lp++ )
            {
                jmsTriggerSettings[lp] = doc.createElement("jmsTriggerSetting");
                jmsTriggerSettings[lp].setAttribute(PERF_RECOMMEND, ALERTS[0]);

                addElementToXML(doc, jmsTriggerName[lp], jmsTriggerSettings[lp], "jmsTriggerName");
                addElementToXML(doc, jmsAliasName[lp], jmsTriggerSettings[lp], "jmsAlias");
                addElementToXML(doc, jmsDestination[lp], jmsTriggerSettings[lp], "jmsDestination");
                addElementToXML(doc, jmsProcessingMode[lp], jmsTriggerSettings[lp], "jmsProcMode");
                addElementToXML(doc, jmsMaxThreads[lp], jmsTriggerSettings[lp], "jmsMaxThreads");
                addElementToXML(doc, jmsCurrentThreads[lp], jmsTriggerSettings[lp], "jmsCurThreads");
                addElementToXML(doc, jmsEnabled[lp], jmsTriggerSettings[lp], "jmsEnabled");

                jmsTriggers.appendChild(jmsTriggerSettings[lp]);
            }
        }
        if (jmsError != null)
        {
            addElementToXML(doc, jmsError, jmsTriggers, "jmsError");
        }
        return jmsTriggers;
    }
    /**
     * Builds services with one serviceSetting per service name, holding access totals, last
     * access, cached and prefetched values at the same index.
     */
    private static Element appendServices(Document doc, IDataCursor cursor)
    {
        Element services = doc.createElement("services");
        String[] serviceName = IDataUtil.getStringArray(cursor, KEY_SERVICENAMELIST);
        String[] sAccessTotal = IDataUtil.getStringArray(cursor, KEY_SERVICEACCESSLIST);
        String[] sAccessLast = IDataUtil.getStringArray(cursor, KEY_SERVICEACCLASTLIST);
        String[] sCached = IDataUtil.getStringArray(cursor, KEY_SERVICECACHEDLIST);
        String[] sPrefetched = IDataUtil.getStringArray(cursor, KEY_SERVICEPREFETCHEDLIST);

        if (serviceName != null)
        {
            Element[] serviceSettings = new Element[serviceName.length];
            for (int lp = 0; lp < serviceName.length; lp++ )
            {
                serviceSettings[lp] = doc.createElement("serviceSetting");
                serviceSettings[lp].setAttribute(PERF_RECOMMEND, ALERTS[0]);
                addElementToXML(doc, serviceName[lp], serviceSettings[lp], "serviceName");
                addElementToXML(doc, sAccessTotal[lp], serviceSettings[lp], "serviceAccessTotal");
                addElementToXML(doc, sAccessLast[lp], serviceSettings[lp], "serviceAccessLast");
                addElementToXML(doc, sCached[lp], serviceSettings[lp], "serviceCached");
                addElementToXML(doc, sPrefetched[lp], serviceSettings[lp], "servicePrefetched");
                services.appendChild(serviceSettings[lp]);
            }
        }
        return services;
    }
    
    /**
     * Reports the last saved XML file: when the recorded path names an existing file, xmlHREF gets
     * an HTML fragment with a link and that path; otherwise the recorded path is cleared and
     * xmlHREF gets an empty string.
     */
    public static void lastSavedXML(IData pipe)
    {
        File dashXML = new File(lastSavedXML);
        IDataCursor pipeCursor = pipe.getCursor();
        
        if(dashXML.exists())
        {
           IDataUtil.put(pipeCursor, KEY_XML_HREF, "Last Saved <a href=\"dashBoard.xml\">dashboard.xml</a> file located at <BR>" + lastSavedXML +
        "<BR> on Server Machine. ");
        }
        else
        {
            // Clearing the shared path means later calls keep reporting nothing until saveToXML
            // writes a file again.
            lastSavedXML = "";
            IDataUtil.put(pipeCursor, KEY_XML_HREF, lastSavedXML);
        }
        pipeCursor.destroy();
    }
    
    /**
     * XML is written only when SaveXML is Boolean true. Any existing dashboard.xml in the
     * package's pub directory is replaced only once the new XML is built and serialized, so a
     * failure there keeps the old file and fails the service. lastSavedXML is updated only after
     * a successful write.
     */
    public static void saveToXML(IData pipe) throws ServiceException
    {
        IDataCursor cursor = pipe.getCursor();
        // getBoolean yields null when SaveXML is absent, and Boolean.TRUE.equals treats that like
        // false, so the else branch only destroys the cursor.
        Boolean saveToXML = IDataUtil.getBoolean(cursor, KEY_SAVE_XML);

        if (Boolean.TRUE.equals(saveToXML))
		{
            FileOutputStream xmlFile = null;
            // dashboard.xml is always written to the WmPRT package's pub directory, next to the
            // stylesheet that the processing instruction names.
            File pubDir = Server.getResources().getPackagePubDir(PRT);
            File xml = new File(pubDir,"dashboard.xml");

            try 
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = factory.newDocumentBuilder();
                // No root element exists yet, so getDocumentElement() in the next statement
                // returns null and insertBefore appends the stylesheet instruction; the dashBoard
                // root appended later therefore follows it.
                Document doc = docBuilder.newDocument();
                
                /* Stylize XML file */
                doc.insertBefore(doc.createProcessingInstruction
        			    (XMLHEADER, XSLPROCESSING), doc.getDocumentElement());

                /* Gather up sections of XML After the header */
                Element root = doc.createElement("dashBoard");

                /* Home page */
                root.appendChild(appendPRTHomePage(doc, cursor));

		        /* processAuditSettings */
                root.appendChild(appendProcessAuditSettings(doc, cursor));

		        /* jdbcConnections */
                root.appendChild(appendJDBCConnections(doc, cursor));

		        /* processSettings */
                root.appendChild(appendProcessSettings(doc, cursor));

		        /* triggers */
                root.appendChild(appendTriggers(doc, cursor));

		        /* jmsTriggers */
                root.appendChild(appendJMSTriggers(doc, cursor));

		        /* services */
	            root.appendChild(appendServices(doc, cursor));
                    
                /* Finish up and create XML file */
                doc.appendChild(root);

                // Serializes as UTF-8 with indentation into memory first, so any serialization
                // error surfaces before the existing file on disk is touched.
                OutputFormat format = new OutputFormat(doc, "UTF-8", true); 
                ByteArrayOutputStream serialized = new ByteArrayOutputStream();
                XMLSerializer serializer = new XMLSerializer(serialized, format); 

                serializer.serialize(doc);

                /* The old file goes only once the new XML is complete */
                if (xml.exists())
                {
                    // The old file is removed and recreated only after the new content exists as
                    // bytes in serialized.
                    xml.delete();
                }
                xml.createNewFile();
                xmlFile = new FileOutputStream(xml);
                serialized.writeTo(xmlFile);
                // The canonical path is recorded only after the bytes were written, so the
                // lastSavedXML service never reports a file from a failed attempt.
                lastSavedXML = xml.getCanonicalPath();
                
            } 
            catch (Exception e) 
            {
                // Any parser, DOM, serializer or I/O error is rethrown as a ServiceException
                // tagged with IFC and "saveToXML".
                ServiceUtils.rethrow( e, IFC, "saveToXML" );
            } 
            finally
            {
				// The stream is closed whether or not writing succeeded; a close failure is only
				// printed, so it does not replace an exception already being thrown.
				if (xmlFile != null)
				{
					try {
						xmlFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
                // The cursor is destroyed on this path in the finally block and on the other path
                // in the else branch, so it is released exactly once either way.
                cursor.destroy();
			}
        }
        else
        {
            cursor.destroy();
        }
    }

    /**
     * Puts Storage.isInCluster under "clustered", the key that the XML home page also reads
     * through PRT_TABLE.
     */
    public static final void getIsClustered(IData pipe)
    {
        IDataCursor pipeCursor = pipe.getCursor();
        IDataUtil.put(pipeCursor, KEY_CLUSTERED, Storage.isInCluster);
        pipeCursor.destroy();
    }

    /**
     * Determines if this process model should be run in an Express Pipeline
     */
    public static String getExpressPipeline(String pid)
    {
        // The model is looked up through its first fragment, and usesExpressPipeline then checks
        // the steps of that fragment's whole model.
        PRTFragmentDef frag = ModelIndexer.getFirstFragforPid(pid);
        // Converts the flag to the literal strings "true" or "false".
        return usesExpressPipeline(frag) ? "true" : "false";
    }
    
    /**
     * Determines if the PRTFragment is set up to run in an Express Pipeline,
     * i.e. if any step has a transition output with pipeline keys.
     */
    private static boolean usesExpressPipeline(PRTFragmentDef frag)
    {
        // The two flags are always set together; foundExpressPipe ends the outer step loop, while
        // the break below only ends the loop over one step's outputs.
        boolean expressPipeline = false;
        boolean foundExpressPipe = false;
        Iterator iter = ModelIndexer.getSteps(frag.getModelIdentifier()).iterator();
        while( iter.hasNext() && !foundExpressPipe )
        {
           BaseStep step = (BaseStep) iter.next();

          // Steps without outputs are skipped; only transition outputs with at least one pipeline
          // key count, so an empty pipeKeys array leaves the result false.
          PRTStepOutputDef[] expressPipeCheck = step.getOutputs();
          if( expressPipeCheck != null )
          {
             for( int loop = 0; loop < expressPipeCheck.length; loop++ )
             {
                if( expressPipeCheck[loop] instanceof PRTTransitionOutputDef )
                {
                   String[] checkPipe = ((PRTTransitionOutputDef)expressPipeCheck[loop]).pipeKeys;
                   if( checkPipe != null && checkPipe.length > 0 )
                   {
                      expressPipeline = true;
                      foundExpressPipe = true;
                      break;
                   }
                }
             }
          }
        }
        return expressPipeline;
    }
    
    /**
     * Gets the details and Quality of Service settings of a single process model.
     */
    public static final void getProcessDetails(IData pipe) throws ServiceException
    {
        // The locale of the calling session selects the language of the logging level label.
        Locale locale = com.wm.app.b2b.server.InvokeState.getCurrentSession().getLocale();

        IDataCursor pipeCursor = pipe.getCursor();
        
        try 
        {
            String midString = IDataUtil.getString( pipeCursor, "mid" );
            String version = IDataUtil.getString( pipeCursor, "version" );
            // Requires "mid" and "version" inputs that together identify one model version.
            ModelIdentifier mid = new ModelIdentifier( midString, version );
            IData modelRecord = IDataFactory.create();
    
            // Supplies the Quality of Service values below and the per-step resubmission flags
            // read in the loop.
            QualityOfService qos = Storage.refreshQoSCache(mid);
            // Instance logging is looked up by model ID alone, while the enabled flag further down
            // uses the full model identifier.
            String instanceLogging = Boolean.toString(Storage.isModelInstanceLoggingEnabled(mid.getModelId()));
            String logTransitions = Boolean.toString(qos.isLogTransitions());
            String volatileTracking = Boolean.toString(qos.isVolatileTracking());
            String volatileTransitions = Boolean.toString(qos.isVolatileTransitions());
            String optimizeLocally = Boolean.toString(qos.isOptimizeLocally());

            // Step IDs come from the JDBC storage layer, and each one is cast to String in the
            // loop.
            Iterator stepIter = StorageJDBC.getModelSteps(mid).iterator();
            String loggingLevel = "";

            // Codes 1 to 5 map to localized labels from "none" up to "all events"; for example,
            // level 3 yields the DASHBOARD_PROCESSLOG_PROCESS message, and any other code yields
            // the "unknown" label.
            switch(qos.getLoggingLevel())
            {
            case 1: 	
                loggingLevel = MessageUtil.getGeneralMsg(locale, PRTMessageConstants.DASHBOARD_PROCESSLOG_NONE);
                break;
            case 2:
                loggingLevel = MessageUtil.getGeneralMsg(locale, PRTMessageConstants.DASHBOARD_PROCESSLOG_ERRORS);	
                break;
            case 3:			
                loggingLevel = MessageUtil.getGeneralMsg(locale, PRTMessageConstants.DASHBOARD_PROCESSLOG_PROCESS);
                break;
            case 4:	
                loggingLevel = MessageUtil.getGeneralMsg(locale, PRTMessageConstants.DASHBOARD_PROCESSLOG_START);		
                break;
            case 5:	
                loggingLevel = MessageUtil.getGeneralMsg(locale, PRTMessageConstants.DASHBOARD_PROCESSLOG_ALL_EVENTS);	
                break;
            default:					
                loggingLevel = MessageUtil.getGeneralMsg(locale, PRTMessageConstants.DASHBOARD_PROCESSLOG_UNKNOWN);	
            }

            // resubAllList gets one record per step; resubTrueList and resubTrueString collect
            // only the steps whose resubmission flag is true.
            List<IData> resubAllList = new LinkedList<IData>();
            List<IData> resubTrueList = new LinkedList<IData>();
            StringBuffer resubTrueString = new StringBuffer("");
            while( stepIter.hasNext() )
            {
                IData stepEvt = IDataFactory.create();
                String stepId = (String)stepIter.next();	
                boolean isResubEnabled = qos.getEnableResubmissionValue(stepId);
                String enable = Boolean.toString(isResubEnabled);					

                IDataCursor stepEvtCursor = stepEvt.getCursor();
                IDataUtil.put( stepEvtCursor, "StepID", stepId );
                IDataUtil.put( stepEvtCursor, "EnableResubmissionValue", enable );
                stepEvtCursor.destroy();

                resubAllList.add( stepEvt );

                if( isResubEnabled )
                {
                    // Every enabled ID is followed by a space, so enabled steps "A" and "C"
                    // produce "A C ".
                    resubTrueString.append( stepId ).append( ' ' );
                    Object[][] tmp = {{"StepID", stepId}};
                    resubTrueList.add( IDataFactory.create( tmp ) );
                }
            }

            IData resubAllIData[] = new IData[resubAllList.size()];
            resubAllIData = resubAllList.toArray(resubAllIData);
            // Stays null when no step is enabled, while resubAllIData is an empty array when the
            // model has no steps.
            IData resubTrueIData[] = null;
            if( !resubTrueList.isEmpty() )
            {
               resubTrueIData = new IData[resubTrueList.size()];
               resubTrueIData = resubTrueList.toArray(resubTrueIData);
            }

            IDataCursor modelRecordCursor = modelRecord.getCursor();
            IDataUtil.put( modelRecordCursor, "ModelID", mid.getModelId());
            IDataUtil.put( modelRecordCursor, KEY_PROCESS_ENABLED, Storage.isModelEnabled(mid));
            IDataUtil.put( modelRecordCursor, "ModelVersion", mid.getModelVersion());
            IDataUtil.put( modelRecordCursor, "InstanceLogging", instanceLogging);
            IDataUtil.put( modelRecordCursor, "LoggingLevel", loggingLevel);
            IDataUtil.put( modelRecordCursor, "LogTransitions", logTransitions);
            IDataUtil.put( modelRecordCursor, "VolatileTracking", volatileTracking);
            IDataUtil.put( modelRecordCursor, "VolatileTransitions", volatileTransitions);               
            IDataUtil.put( modelRecordCursor, "OptimizeLocally", optimizeLocally);
            // The fragment supplies the JMS, single server and express pipeline flags, the trigger
            // names and the e-form index.
            PRTFragmentDef frag = ModelIndexer.getFirstFragforMid( mid );
            IDataUtil.put( modelRecordCursor, KEY_USES_JMS, frag.usesJMS);
            IDataUtil.put( modelRecordCursor, KEY_SINGLE_SERVER, frag.singleServer);
            IDataUtil.put( modelRecordCursor, KEY_EXPRESS_PIPELINE, usesExpressPipeline(frag));
            IDataUtil.put( modelRecordCursor, "EnableResubmission", resubAllIData);
            IDataUtil.put( modelRecordCursor, KEY_ENABLERESUBMISSION_TRUE_LIST, resubTrueString.toString());
            IDataUtil.put( modelRecordCursor, KEY_ENABLERESUBMISSION_TRUE_IDATA, resubTrueIData);
            String inputTriggerName = frag.getInputTriggerName();
            String triggerName = frag.triggerName;
            IDataUtil.put( modelRecordCursor, "inputTriggerName", inputTriggerName);
            IDataUtil.put( modelRecordCursor, "triggerName", triggerName);

            // The keys of the e-form index are names looked up in the listener manager's
            // repository index; names without a manager are left out, and eFormCR is written only
            // when the index is non-empty.
            Map eForms = frag.getEFormIndex();
            if( eForms != null && !eForms.isEmpty() )
            {
               Iterator iter = eForms.keySet().iterator();
               List<IData> eFormList = new ArrayList<IData>();
               while( iter.hasNext() )
               {
                  String eFormName = (String)iter.next();

                  EFormCRManager eFormCRManager = (EFormCRManager)ListenerManager.getRepoIndex().get(eFormName);
                  if( eFormCRManager != null )
                  {
                     IData eFormCR = eFormCRManager.toDashboardIData();

                     IDataCursor cursor = eFormCR.getCursor();
                     // listenerStatus is true only when this repository both indexes the requested
                     // model identifier and reports itself alive.
                     if( eFormCRManager.getModelIndex().containsKey( mid ) && eFormCRManager.isAlive() )
                     {
                        cursor.insertAfter( "listenerStatus", true );
                     }
                     else
                     {
                        cursor.insertAfter( "listenerStatus", false );
                     }
                     cursor.destroy();

                     eFormList.add( eFormCR );
                  }
               }
               IData eFormArray[] = new IData[eFormList.size()];
               eFormList.toArray(eFormArray);
               IDataUtil.put( modelRecordCursor, "eFormCR", eFormArray );
            }

            modelRecordCursor.destroy();
            // The single model record goes under "models" as one IData, not as an array.
            pipeCursor.insertAfter(KEY_MODELS, modelRecord);
        } 
        catch (Exception e) 
        {
            // Any failure, including a missing model or fragment, ends the service with a
            // ServiceException tagged "getQoSSettings".
            ServiceUtils.rethrow( e, IFC, "getQoSSettings" );
        }
        finally
        {
            pipeCursor.destroy();
        }
    }

    /**
     * Lists every known model, sorted by model ID and version, under "modelNodes", and the sorted
     * package names that hold them under "processTree".
     */
    public static final void getProcessTree(IData pipe) throws ServiceException
    {
        // Keys are model ID and version joined without a separator, so ID "orders/main" with
        // version "2" sorts as "orders/main2".
        TreeMap<String, IData> modelMap = new TreeMap<String, IData>();
        // Collects the model IDs of each package; a model with several versions is added once per
        // version, and only the sorted package names reach the pipeline.
        TreeMap<String, List<String>> packageMap = new TreeMap<String, List<String>>();

        IDataCursor pipeCursor = pipe.getCursor();
        ModelIdentifier mids[] = ModelIndexer.listAllModelIDs();
    
        for( int lp = 0; lp < mids.length; lp++)
        {
            String modelID = mids[lp].getModelId();
            String modelVersion = mids[lp].getModelVersion();
            IData modelIData = IDataFactory.create();
            IDataCursor cursor = modelIData.getCursor();
            cursor.insertAfter( "ModelID", modelID);
            IDataUtil.put( cursor, "ModelVersion", modelVersion );
            try
            {
                IDataUtil.put( cursor, KEY_PROCESS_ENABLED, Storage.isModelEnabled(mids[lp]));
            } 
            catch (ProcessException e) 
            {
                // A failure to read one model's enabled flag aborts the whole service, so no
                // partial tree is returned.
                ServiceUtils.rethrow( e, IFC, "getQoSSettings" );
            }

           modelMap.put(modelID + modelVersion, modelIData);
           // The package is taken from the model's first fragment; a model without a fragment
           // fails here with a null pointer.
           String packageName = ModelIndexer.getFirstFragforMid(mids[lp]).packageName;
           if( !packageMap.containsKey(packageName) )
           {
               packageMap.put(packageName, new ArrayList<String>());
           }
           packageMap.get(packageName).add(modelID);
        }

        // "processTree" lists the packages that hold the models.
        pipeCursor.insertAfter("processTree", packageMap.keySet().toArray());
        IData models[] = new IData[modelMap.size()];
        models = modelMap.values().toArray(models);
        pipeCursor.insertAfter("modelNodes", models);
        pipeCursor.destroy();
    }

    /**
     * Reports whether performance collection is enabled, under "perfCollector".
     */
    public static final void getPerformanceCollector(IData pipe)
    {
        IDataCursor cursor = pipe.getCursor();
        cursor.insertAfter("perfCollector", PerformanceCollector.isPerfCollectionEnabled());
        cursor.destroy();
    }

    /**
     * Returns the models selected by the "mid" input, sorted by model ID and version; "mid" must
     * be present and contain a '?', otherwise substring(0, -1) throws.
     */
    public static final void getAllModels(IData pipe)
    {
        IDataCursor cursor = pipe.getCursor();
        String midString = IDataUtil.getString( cursor, "mid" );

        // model id and version are separated by the last '?'
        int beginIndex = midString.lastIndexOf( '?' );

        // Index 0 holds the model ID part and index 1 the text after the last '?'; for "folder/?1"
        // they are "folder/" and "1".
        String midArray[] = new String[2];
        midArray[1] = midString.substring( beginIndex+1 );
        midArray[0] = midString.substring( 0, beginIndex );

        // A TreeMap, so the output array is ordered by the joined model ID and version.
        Map modelMap = new TreeMap(); //model id + version to model meta data map
        ModelIdentifier mids[] = ModelIndexer.listAllModelIDs();

        for( int i = 0; i < mids.length; i++ )
        {
            // Only the ID part filters: "_ALL_" selects every model, a trailing '/' selects IDs
            // starting with that prefix (such as every ID under "folder/"), and anything else must
            // equal the model ID exactly.
            if("_ALL_".equals(midArray[0]) 
               || ( midArray[0].endsWith("/") ? 
               mids[i].getModelId().startsWith(midArray[0]) : mids[i].getModelId().equals(midArray[0]) ) )
            {
                IData modelRecord = IDataFactory.create();
                IDataCursor modelRecordCursor = modelRecord.getCursor();
                IDataUtil.put( modelRecordCursor, "ModelID", mids[i].getModelId() );
                try 
                {
                    IDataUtil.put( modelRecordCursor, KEY_PROCESS_ENABLED, Storage.isModelEnabled(mids[i]) );
                } 
                catch (ProcessException e) 
                {
                    // When the enabled flag cannot be read, the error is only printed and the
                    // record is still returned, just without an Enabled field.
                    e.printStackTrace();
                }
                IDataUtil.put( modelRecordCursor, "ModelVersion", mids[i].getModelVersion() );
                modelRecordCursor.destroy();

                modelMap.put(mids[i].getModelId() + mids[i].getModelVersion(), modelRecord);
            }
        }

        IData models[] = new IData[modelMap.size()];
        models = (IData[])modelMap.values().toArray(models);

        IDataUtil.put( cursor, KEY_MODELS, models );
        cursor.destroy();
    }

  /**
   * Gets the Quality of Service settings on a per process basis.
   */
    public static final void getProcessSettings(IData pipe) throws ServiceException
    {
        Locale locale = com.wm.app.b2b.server.InvokeState.getCurrentSession().getLocale();
        
        IDataCursor pipeCursor = pipe.getCursor();
        
        try 
        {
            // Sorting by model ID joined with version gives the array a stable, alphabetical
            // order.
            Map modelMap = new TreeMap(); //model id + version to model meta data map
            ModelIdentifier mids[] = ModelIndexer.listAllModelIDs();
    
            for( int i = 0; i < mids.length; i++ )
            {
                IData modelRecord = IDataFactory.create();
    
                // Each model's settings are read inside the shared try, so an error on any model
                // discards the whole list and fails the service.
                QualityOfService qos = Storage.refreshQoSCache(mids[i]);
                String logTransitions = Boolean.toString(qos.isLogTransitions());
                String volatileTracking = Boolean.toString(qos.isVolatileTracking());
                String volatileTransitions = Boolean.toString(qos.isVolatileTransitions());
                String optimizeLocally = Boolean.toString(qos.isOptimizeLocally());
    
                Iterator stepIter = StorageJDBC.getModelSteps(mids[i]).iterator();
                String loggingLevel = "";

                switch(qos.getLoggingLevel())
                {
                case 1: loggingLevel = MessageUtil.getGeneralMsg(locale, PRTMessageConstants.DASHBOARD_PROCESSLOG_NONE); break;
                case 2: loggingLevel = MessageUtil.getGeneralMsg(locale, PRTMessageConstants.DASHBOARD_PROCESSLOG_ERRORS); break;
                case 3: loggingLevel = MessageUtil.getGeneralMsg(locale, PRTMessageConstants.DASHBOARD_PROCESSLOG_PROCESS); break;
                case 4: loggingLevel = MessageUtil.getGeneralMsg(locale, PRTMessageConstants.DASHBOARD_PROCESSLOG_START); break;
                case 5: loggingLevel = MessageUtil.getGeneralMsg(locale, PRTMessageConstants.DASHBOARD_PROCESSLOG_ALL_EVENTS); break;
                default: loggingLevel = MessageUtil.getGeneralMsg(locale, PRTMessageConstants.DASHBOARD_PROCESSLOG_UNKNOWN); 
                }
                
                List<IData> resubAllList = new LinkedList<IData>();
                List<IData> resubTrueList = new LinkedList<IData>();
                StringBuffer resubTrueString = new StringBuffer("");
                while( stepIter.hasNext() )
                {
                    IData stepEvt = IDataFactory.create();
                    String stepId = (String)stepIter.next();	
                    boolean isResubEnabled = qos.getEnableResubmissionValue(stepId);
                    String enable = Boolean.toString(isResubEnabled);					

                    IDataCursor stepEvtCursor = stepEvt.getCursor();
                    IDataUtil.put( stepEvtCursor, "StepID", stepId );
                    IDataUtil.put( stepEvtCursor, "EnableResubmissionValue", enable );
                    stepEvtCursor.destroy();

                    resubAllList.add( stepEvt );

                    if( isResubEnabled )
                    {
                        resubTrueString.append( stepId ).append( ' ' );
                        Object[][] tmp = {{"StepID", stepId}};
                        resubTrueList.add( IDataFactory.create( tmp ) );
                    }
                }

                IData resubAllIData[] = new IData[resubAllList.size()];
                resubAllIData = resubAllList.toArray(resubAllIData);
                IData resubTrueIData[] = null;
                if( !resubTrueList.isEmpty() )
                {
                   resubTrueIData = new IData[resubTrueList.size()];
                   resubTrueIData = resubTrueList.toArray(resubTrueIData);
                }

                IDataCursor modelRecordCursor = modelRecord.getCursor();
                IDataUtil.put( modelRecordCursor, "ModelID", mids[i].getModelId() );
                IDataUtil.put( modelRecordCursor, KEY_PROCESS_ENABLED, Storage.isModelEnabled(mids[i]) );
                IDataUtil.put( modelRecordCursor, "ModelVersion", mids[i].getModelVersion() );
                IDataUtil.put( modelRecordCursor, "LoggingLevel", loggingLevel );
                IDataUtil.put( modelRecordCursor, "LogTransitions", logTransitions);
                IDataUtil.put( modelRecordCursor, "VolatileTracking", volatileTracking);
                IDataUtil.put( modelRecordCursor, "VolatileTransitions", volatileTransitions);           
                IDataUtil.put( modelRecordCursor, "OptimizeLocally", optimizeLocally);
                // The first fragment supplies the JMS, single server and express pipeline flags
                // shown for each model.
                PRTFragmentDef frag = ModelIndexer.getFirstFragforMid( mids[i] );
                IDataUtil.put( modelRecordCursor, KEY_USES_JMS, frag.usesJMS);
                IDataUtil.put( modelRecordCursor, KEY_SINGLE_SERVER, frag.singleServer);
                IDataUtil.put( modelRecordCursor, KEY_EXPRESS_PIPELINE, usesExpressPipeline(frag));
                IDataUtil.put( modelRecordCursor, "EnableResubmission", resubAllIData);
                IDataUtil.put( modelRecordCursor, KEY_ENABLERESUBMISSION_TRUE_LIST, resubTrueString.toString());
                IDataUtil.put( modelRecordCursor, KEY_ENABLERESUBMISSION_TRUE_IDATA, resubTrueIData);
                modelRecordCursor.destroy();

                modelMap.put(mids[i].getModelId() + mids[i].getModelVersion(), modelRecord);
            }

            IData models[] = new IData[modelMap.size()];
            models = (IData[])modelMap.values().toArray(models);
            
            IDataUtil.put( pipeCursor, KEY_MODELS, models );
        } 
        catch (Exception e) 
        {
            ServiceUtils.rethrow( e, IFC, "getQoSSettings" );
        }
        finally
        {
            pipeCursor.destroy();
        }
    }

    /**
     * Retrieves the JDBC pool settings of the ProcessAudit and ProcessEngine functions.
     */
    
    public static final void getJDBCPoolSettings(IData pipe)
    {
        IData gfdOutput = null;
        // The functional definitions service is invoked with no input.
        String gfdSVC = "wm.server.jdbcpool:getFunctionalDefinitions";
        try
        {
            gfdOutput = IntegrationServer.invoke(gfdSVC,null);
        }
        catch(ProcessException e)
        {
            e.printStackTrace();
        }
        
        // When the call failed, the pipeline is left untouched and no "pools" key is written.
        if (gfdOutput == null)
        {
            return;
        }
               
        // Retrieve functions from gfdOutput
        IDataCursor gfdOutputCursor = gfdOutput.getCursor();
        IData[] functions = IDataUtil.getIDataArray(gfdOutputCursor, KEY_FUNCTIONS);
        gfdOutputCursor.destroy();
        
        if(functions == null)
        {
            return;
        }
        
        List<IData> poolsList = new ArrayList<IData>();
        int foundPoolCount = 0;
        // Look for the ProcessAudit and ProcessEngine pool aliases:
        for (IData function : functions)
        {
            IDataCursor functionCursor = function.getCursor();
            // Each function record must carry function.name; if it is missing, equals is called on
            // null and the null pointer escapes the method.
            String nameField = IDataUtil.getString(functionCursor, KEY_FUNCTION_DOT_NAME);

            if (nameField.equals(POOL_PROCESSAUDIT) || nameField.equals(POOL_PROCESSENGINE))
            {
                String poolField = IDataUtil.getString(functionCursor, KEY_FUNCTIONPOOL);
                
                // Get min/max connections/idle timeout
                Object[][] tmp = {{KEY_POOL, poolField}};
                // Asks the pool alias service for the settings of the pool that this function
                // uses.
                IData gpaInput = IDataFactory.create(tmp);
                IData gpaOutput = null;
                String gpaSVC = "wm.server.jdbcpool:getPoolAlias";
                try
                {
                    gpaOutput = IntegrationServer.invoke(gpaSVC, gpaInput);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                // A pool whose alias lookup returns nothing is left out; the others are still listed.
                if(gpaOutput == null)
                {
                    functionCursor.destroy();
                    continue;
                }
                IDataCursor gpaOutputCursor = gpaOutput.getCursor();
                
                // Idle timeout and connection limits are passed on as the strings the alias
                // service returns.
                String poolIdle = IDataUtil.getString(gpaOutputCursor, KEY_POOLIDLE);
                String poolMincon = IDataUtil.getString(gpaOutputCursor, KEY_POOLMINCON);
                String poolMaxcon = IDataUtil.getString(gpaOutputCursor, KEY_POOLMAXCON);
                gpaOutputCursor.destroy();
                
                // Add results to the pool list
                Object[][] tmp2 = {
                		{KEY_FUNCTIONNAME, nameField},
                		{KEY_ALIASNAME, poolField},
                		{KEY_IDLETIMEOUT, poolIdle},
                		{KEY_MINIMUMCONNECTIONS, poolMincon},
                		{KEY_MAXIMUMCONNECTIONS, poolMaxcon},
                		};
                IData pool = IDataFactory.create(tmp2);
                poolsList.add(pool);
                // Only pools that were actually resolved count toward the two wanted functions, so
                // a failed lookup lets the scan continue to later entries.
                foundPoolCount++;
            }
            functionCursor.destroy();
            // Stops once both functions are found; for functions [ProcessAudit, X, ProcessEngine,
            // Y], Y is never read.
            if(foundPoolCount == 2)
            {
                break;
            }           
        }
        
        IData [] pools = new IData[poolsList.size()];
        pools = poolsList.toArray(pools);
        
        // toArray always yields an array, so "pools" is written even when nothing matched, as an
        // empty array.
        if(pools != null)
        {
            IDataCursor pipeCursor = pipe.getCursor();
            IDataUtil.put(pipeCursor, KEY_POOLS, pools);
            pipeCursor.destroy();
        }
    }

    /**
     * Perform status checks against elements of the PRT environment in order
     * to identify configuration problems and erroneous status.
     */
    public static final void healthCheck(IData pipe)
    {
        Locale locale = com.wm.app.b2b.server.InvokeState.getCurrentSession().getLocale();
        IDataCursor pipeCursor = pipe.getCursor();
        HealthCheck.HealthCheckEnum values[] = HealthCheck.HealthCheckEnum.values();
        IData health[] = new IData[values.length];
        for(HealthCheck.HealthCheckEnum value: values){
            // Records are placed by each check's position, so positions must be distinct and lie
            // between 0 and values.length - 1, or entries are overwritten or the index overflows.
            health[value.getPosition()] = IDataFactory.create();
            IDataCursor cursor = health[value.getPosition()].getCursor();
            HealthCheck.HealthCheckStatus status = value.getStatus(locale);
            cursor.insertAfter(KEY_NAME, MessageUtil.getGeneralMsg(locale, value.getPRTMessage()));
            cursor.insertAfter("status", status.value);
            cursor.insertAfter("message", status.message);
            cursor.destroy();
        }
        pipeCursor.insertAfter("health", health);
        pipeCursor.destroy();
    }
    
    /**
     * Fills one pipeline in this order with the cluster flag, the performance collector flag, the
     * JDBC pools and the control and JMS trigger status; saveTextFile prints it as the environment
     * section.
     */
    public static final void getEnvironmentData(IData pipe)
    {
        getIsClustered(pipe);
        getPerformanceCollector(pipe);
        getJDBCPoolSettings(pipe);
        getTriggerData(pipe);
    }
    
    /**
     * getTriggerStatus hands back an open pipeline cursor that sits after the keys it inserted,
     * and getJMSTriggerStatus continues inserting there and destroys it, so the JMS keys follow
     * the control trigger keys; errors are only printed.
     */
    private static void getTriggerData(IData pipe) 
    {
        try {
            IDataCursor cursor = getTriggerStatus(pipe);
            getJMSTriggerStatus(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the trigger report for the broadcast JMS trigger and, when a trigger record comes
     * back, inserts its name and localized state at the caller's cursor, which this method
     * destroys.
     */
    private static void getJMSTriggerStatus(IDataCursor cursor) 
    {
        Locale locale = com.wm.app.b2b.server.InvokeState.getCurrentSession().getLocale();
        IData triggerData = IDataFactory.create();
        IDataCursor triggerCursor = triggerData.getCursor();
        triggerCursor.insertAfter("triggerName", "wm.prt.status:BroadcastTrigger");
        String jmsName;
        IData trigger = null;
        try
        {
            // The report service writes its output into triggerData, so the results below are read
            // from the same record that carried the input.
            Service.doInvoke("wm.server.jms", "getTriggerReport", triggerData);

            jmsName = IDataUtil.getString( triggerCursor, "node_nsName" );
            trigger = IDataUtil.getIData( triggerCursor, "trigger" );
            triggerCursor.destroy();

            if(trigger != null)
            {
                triggerCursor = trigger.getCursor();
                String status = IDataUtil.getString( triggerCursor, "state" );

                if( status != null && status.length() > 0 )
                {
                    // State 0 becomes the "yes" label, 1 "no" and 2 "suspended"; any other number
                    // stays as the raw string, and non-numeric text throws NumberFormatException,
                    // which is caught below, and then neither key is inserted.
                    switch(Integer.parseInt(status))
                    {
                    case 0:
                        status = MessageUtil.getGeneralMsg( locale, PRTMessageConstants.DASHBOARD_STATUS_YES );
                        break;
                    case 1:
                        status = MessageUtil.getGeneralMsg( locale, PRTMessageConstants.DASHBOARD_STATUS_NO );
                        break;
                    case 2:
                        status = MessageUtil.getGeneralMsg( locale, PRTMessageConstants.DASHBOARD_STATUS_SUSPENDED );
                        break;
                    default:
                    }
                }

                cursor.insertAfter("jmsTriggerName", jmsName);
                cursor.insertAfter("enabled", status);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            triggerCursor.destroy();
            cursor.destroy();
        }
    }

    /**
     * Queries the trigger report for the control trigger and inserts its name and its raw
     * retrieval and processing states into the pipeline; the returned cursor is still open, and
     * the caller must destroy it.
     */
    private static IDataCursor getTriggerStatus(IData pipe) 
    {
        IData triggerData = IDataFactory.create();
        IDataCursor triggerCursor = triggerData.getCursor();
        triggerCursor.insertAfter("triggerName", "wm.prt.status:controlTrigger");
        IDataCursor cursor = pipe.getCursor();
        
        try 
        {
            Service.doInvoke("wm.server.triggers", "getTriggerReport", triggerData);
            
            IData[] triggers = IDataUtil.getIDataArray( triggerCursor, "triggers" );
            // Only the first report entry is used; an empty or missing list inserts nothing.
            if( triggers != null && triggers.length > 0 )
            {
                triggerCursor = triggers[0].getCursor();
                String name = IDataUtil.getString( triggerCursor, "name" );
                cursor.insertAfter("triggerName", name);
    
                IData statusData = IDataUtil.getIData( triggerCursor, "retrievalStatus" );
                if( statusData != null )
                {
                    IDataCursor statusCursor = statusData.getCursor();
                    String statusRetrival = IDataUtil.getString( statusCursor, "state" );
                    statusCursor.destroy();
                    // Unlike the JMS state, these states are inserted as raw strings, without
                    // localization.
                    cursor.insertAfter("documentRetrival", statusRetrival);
                }
    
                statusData = IDataUtil.getIData( triggerCursor, "processingStatus" );
                if( statusData != null )
                {
                    IDataCursor statusCursor = statusData.getCursor();
                    String statusProcessing = IDataUtil.getString( statusCursor, "state" );
                    statusCursor.destroy();
                    cursor.insertAfter("documentProcessing", statusProcessing);
                }
    
                triggerCursor.destroy();
            }
        }
        catch(Exception e) 
        {
            e.printStackTrace();
        } 
        finally
        {
            triggerCursor.destroy();
        }
        return cursor;
    }

    /**
     * Writes the formatted text of one pipeline to the stream with the platform's default
     * character encoding; write errors are only printed.
     */
    public static void printToFile(FileOutputStream file, IData pipe, String section)
    {
        try 
        {
            StringBuffer data = formatOutput(file, pipe, section);
            file.write(data.toString().getBytes());
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Flattens a pipeline into "key: value" lines preceded by section: nested IData arrays are
     * formatted recursively with a newline after each entry, a nested IData is formatted in place
     * without its key, and other arrays are joined with no separator, so key "message" holding
     * ["a", "b"] gives "message: ab".
     */
    public static StringBuffer formatOutput(FileOutputStream file, IData pipe, String section)
    {
        IDataCursor cursor = pipe.getCursor();
        StringBuffer data = new StringBuffer(section);

        while(cursor.next())
        {
            Object value = cursor.getValue();

            if(value instanceof IData[])
            {
                IData[] array = (IData[])value;

                for(int lp = 0; lp < array.length; lp++)
                {
                    data.append(formatOutput(file, array[lp], ""));
                    data.append("\n");
                }
            }
            else if(value instanceof IData)
            {
                data.append(formatOutput(file, (IData)value, ""));
            }
            else if(value instanceof Object[])
            {
                Object[] array = (Object[])value;
                data.append(cursor.getKey() + ": ");
                for(int lp = 0; lp < array.length; lp++)
                {
                    // Every element of a plain object array must be non-null, since toString is
                    // called on it.
                    data.append(array[lp].toString());
                }
                data.append("\n");
            }
            else
            {
                data.append(cursor.getKey());
                data.append(": ");
                data.append(cursor.getValue());
                data.append("\n");
            }
        }
        return data;
    }

    /**
     * Rebuilds dashboard.txt in the WmPRT pub directory from five fresh pipelines, written in a
     * fixed order: health, startup messages, settings, environment and processes; "savedURL" is
     * set only when every step succeeded.
     */
    public static final void saveTextFile(IData pipe)
    {
        FileOutputStream dashboardFile = null;
        try 
        {
    
            File pubDir = Server.getResources().getPackagePubDir(PRT);
            File dashboardTextFile = new File(pubDir, "dashboard.txt");
    
            if (dashboardTextFile.exists())
            {
                dashboardTextFile.delete();
            }

            dashboardTextFile.createNewFile();
            dashboardFile  = new FileOutputStream(dashboardTextFile);

            // Each section gets its own pipeline, so keys from one gatherer cannot mix with
            // another's output.
            IData healthPipe = IDataFactory.create();
            IData startupPipe = IDataFactory.create();
            IData peSettings = IDataFactory.create();
            IData environment = IDataFactory.create();
            IData models = IDataFactory.create();

            healthCheck(healthPipe);
            printToFile(dashboardFile, healthPipe, "===Dashboard===\n");
            
            startupMessages(startupPipe);
            printToFile(dashboardFile, startupPipe, "===Startup Messages===\n");
    
            admin.configSettings(peSettings);
            printToFile(dashboardFile, peSettings, "===Settings===\n");
    
            getEnvironmentData(environment);
            printToFile(dashboardFile, environment, "\n===Environment===\n");
    
            // A ServiceException here, or from the settings call above, skips the rest of the file
            // and savedURL; it is only printed.
            getProcessSettings(models);
            printToFile(dashboardFile, models, "\n===Processes===\n");
            
            // On an exception before this line, the stream is closed in the finally block.
            dashboardFile.close();
    
            IDataCursor cursor = pipe.getCursor();
            // Returns the file name only, relative to the pub directory.
            cursor.insertAfter("savedURL", "dashboard.txt");
            cursor.destroy();
        } 
        catch (ServiceException e) 
        {
            e.printStackTrace();
        }
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        finally
        {
            if (dashboardFile != null)
            {
                try {
                    dashboardFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Converts the startup message map into records holding a localized key label and the
     * localized message texts; "messages" is inserted only when the map has entries.
     */
    public static final void startupMessages(IData pipe)
    {
        Locale locale = com.wm.app.b2b.server.InvokeState.getCurrentSession().getLocale();
        IDataCursor pipeCursor = pipe.getCursor();
        Map startupMessages = HealthCheck.getStartupMessages();
        // The array is sized from the map before iterating, and lp fills it in entry order.
        IData messages[] = new IData[startupMessages.size()];

        int lp = 0;
        for( Iterator iter = startupMessages.entrySet().iterator(); iter.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)(iter.next());
            messages[lp] = IDataFactory.create();
            IDataCursor cursor = messages[lp].getCursor();
            Integer key = (Integer) entry.getKey();
            String keyMessage = "";
            // A null key yields an empty label instead of a message lookup.
            if( key != null )
            {
                int prtKey = key.intValue();
                keyMessage = MessageUtil.getGeneralMsg( locale, prtKey );
            }
            cursor.insertAfter( "key", keyMessage );
            
            List<String> g11nMessages = new LinkedList<String>();
            List<HealthCheck.HealthCheckMessages> healthCheckMessages = (List<HealthCheck.HealthCheckMessages>)entry.getValue();
            if( healthCheckMessages != null )
            {
               for( Iterator<HealthCheck.HealthCheckMessages> healthIter = healthCheckMessages.iterator(); healthIter.hasNext(); )
               {
                  HealthCheck.HealthCheckMessages healthMessage = healthIter.next();
                  // Each message is localized with its own argument array.
                  g11nMessages.add( MessageUtil.getGeneralMsg( locale, healthMessage.getPRTMessage(), healthMessage.getArray() ) );
               }
            }
            cursor.insertAfter( "message", g11nMessages.toArray() );

            cursor.destroy();

            lp++;
        }
        if( !startupMessages.isEmpty() )
        {
           pipeCursor.insertAfter("messages", messages);
        }

        pipeCursor.destroy();
    }

   /**
    * Looks up the repository named by "friendlyName" and, when one exists, inserts its dashboard
    * record under "repo"; otherwise the pipeline gets nothing.
    */
   public static final void contentRepoDetails( IData pipe )
   {
      IDataCursor pipeCursor = pipe.getCursor();
      ConcurrentMap<String, CRManager> repoList = ListenerManager.getRepoIndex();
      String friendlyName = IDataUtil.getString(pipeCursor, "friendlyName" );

      // Entries of the repository index are cast to EFormCRManager, so any other kind of manager
      // would fail here with a ClassCastException.
      EFormCRManager crManager = (EFormCRManager)repoList.get(friendlyName);
      if( crManager != null )
      {
            IData repo = crManager.toDashboardIData();
            pipeCursor.insertAfter( "repo", repo );
      }

      pipeCursor.destroy();
   }

   /**
    * Lists every repository as {friendlyName, status}, where status is its alive flag, and adds
    * the e-form listener's startup messages as a string array when there are any.
    */
   public static final void eformContentRepository( IData pipe )
   {
      IDataCursor pipeCursor = pipe.getCursor();
      ConcurrentMap<String, CRManager> repoList = ListenerManager.getRepoIndex();
      List<String> eFormMessages = (List<String>)HealthCheck.getStartupMessages().get(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER);
      List<IData> repos = new ArrayList<IData>();
      for( Map.Entry<String, CRManager> entry : repoList.entrySet() )
      {
         String friendlyName = entry.getKey();
         EFormCRManager eformRepo = (EFormCRManager)entry.getValue();

         IData repo = IDataFactory.create();
         IDataCursor cursor = repo.getCursor();
         cursor.insertAfter( "friendlyName", friendlyName );
         cursor.insertAfter( "status", eformRepo.isAlive() );

         cursor.destroy();
         
         repos.add(repo);
      }

      IData reposList[] = new IData[repos.size()];
      repos.toArray(reposList);

      pipeCursor.insertAfter("repos", reposList);

      if( eFormMessages != null )
      {
         // Elements are turned into text with String.valueOf, so any element type in the message
         // list ends up as its toString.
         pipeCursor.insertAfter( "messages", java.util.Arrays.stream(eFormMessages.toArray()).map(String::valueOf).toArray(String[]::new) );
      }

      pipeCursor.destroy();
   }

   /**
    * Restarts e-form listeners by name; "_ALL_" restarts each name in RestartAllList, and a null
    * or empty name does nothing.
    */
   public static final void restartContentRepository( IData pipe )
   {
      IDataCursor cursor = pipe.getCursor();
      String eFormName = IDataUtil.getString( cursor, "friendlyName" );
      if( eFormName != null && eFormName.length() > 0 )
      {
         if( "_ALL_".equals(eFormName ) )
         {
            String[] restartAll = IDataUtil.getStringArray( cursor, "RestartAllList" );
            if( restartAll != null )
            {
               StringBuffer errorMessage = new StringBuffer();
               for( int lp = 0; lp < restartAll.length; lp++ )
               {
                  if( !ListenerManager.restartListeners( restartAll[lp] ) )
                  {
                     // Failed names are joined with a comma after each one, so failures on "a" and
                     // "c" report "a,c,".
                     errorMessage.append(restartAll[lp]).append(",");
                  }
               }
               if( errorMessage.length() > 0 )
               {
                  cursor.insertAfter( "errorMessage", MessageUtil.getGeneralMsg(PRTMessageConstants.DASHBOARD_RESTART_EFORM_FAIL, errorMessage.toString()) );
               }
            }
         }
         else
         {
            // A failed restart reports the failure message together with the latest e-form
            // listener startup message.
            if( !ListenerManager.restartListeners( eFormName ) )
            {
               repoRestartErrorMessage( cursor, eFormName );
            }
            else 
            {
               EFormCRManager eFormCR = (EFormCRManager)ListenerManager.getRepoIndex().get( eFormName );
               String midString = IDataUtil.getString( cursor, "mid" );
               String version = IDataUtil.getString( cursor, "version" );
               ModelIdentifier mid = new ModelIdentifier( midString, version );
               // A successful restart still counts as failed unless the restarted repository
               // indexes the model identifier built from the "mid" and "version" inputs.
               if( eFormCR.getModelIndex().containsKey(mid) )
               {
                  // The success text is also written under the "errorMessage" key.
                  cursor.insertAfter( "errorMessage", MessageUtil.getGeneralMsg(PRTMessageConstants.DASHBOARD_RESTART_EFORM_SUCCESS, eFormName) );
               }
               else
               {
                  repoRestartErrorMessage(cursor, eFormName);
               }
            }
         }
      }

      cursor.destroy();
   }

   /**
    * Inserts the localized failure message for eFormName and, when e-form listener startup
    * messages exist, the last of them under "message".
    */
   private static void repoRestartErrorMessage(IDataCursor cursor, String eFormName)
   {
      cursor.insertAfter( "errorMessage", MessageUtil.getGeneralMsg(PRTMessageConstants.DASHBOARD_RESTART_EFORM_FAIL, eFormName) );
      List eformMessages = (List)HealthCheck.getStartupMessages().get(HealthCheck.MESSAGE_SOURCE_EFORM_LISTENER);
      if( eformMessages != null && !eformMessages.isEmpty() )
      {
         cursor.insertAfter( "message", String.valueOf(eformMessages.get(eformMessages.size() - 1)) );
      }
   }

   
  /**
   * Builds the dashboard main menu links.
   *
   * @param pipeline  the input pipeline
   */
   public static final void mainMenu(IData pipeline)
   {
      Locale locale = com.wm.app.b2b.server.InvokeState.getCurrentSession().getLocale();

      IDataCursor idc = pipeline.getCursor();
      
      // When no extension is given, "dsp" is appended to each URL prefix, so "dashboardHealth."
      // becomes "dashboardHealth.dsp".
      String extension = IDataUtil.getString(idc, "extension");
      if (extension == null) {
         extension = "dsp";
      }
      
      IData mainMenu = IDataFactory.create();
      IDataCursor midc = mainMenu.getCursor();
  
      IData[] id_sections = new IData[sections.length];
      // Builds one section record per entry of the static sections array, each with a localized
      // name and text and a submenu of item records.
      for (int i = 0; i < sections.length; i++) {
         id_sections[i] = IDataFactory.create();
         IDataCursor sec = id_sections[i].getCursor();
         IData[] sub = null;
          
         ArrayList<IData> tempSub = new ArrayList<IData>();
         IData tempIData = null;
         for(int j = 0; j < items[i].length; j++) {
            tempIData = IDataFactory.create();
            IDataCursor sidc = tempIData.getCursor();
            // name and text both receive the same localized message for the item.
            sidc.insertAfter("name", MessageUtil.getGeneralMsg(locale,items[i][j]));
            sidc.insertAfter("text", MessageUtil.getGeneralMsg(locale,items[i][j]));
            // An item without a matching URL prefix gets an empty url.
            if (j < urls[i].length) {
               sidc.insertAfter("url", urls[i][j] + extension);
            } else {
               sidc.insertAfter("url", "");
            }
            sidc.destroy();
            tempSub.add(tempIData);
         }
         sub = tempSub.toArray(new IData[0]);
         sec.insertAfter("name", MessageUtil.getGeneralMsg(locale,sections[i]));
         sec.insertAfter("text", MessageUtil.getGeneralMsg(locale,sections[i]));
         sec.insertAfter("submenu", sub);
         sec.destroy();
      }
      midc.insertAfter("sections", id_sections);
      midc.destroy();
      // The menu is added to the pipeline under "buttonUrls".
      idc.insertAfter("buttonUrls", mainMenu);
      idc.destroy();
   }

   // Private helper classes for displaying main menu:
   static class StringPair{
      private final int first_;
      private final String second_;
      public StringPair(int first, String second){
         first_ = first;
         second_ = second;
      }
      public int first(){ return first_; }
      public String second(){ return second_; }
   }
   /**
    * Splits its pairs into parallel label ID and URL prefix arrays of equal length; the accessors
    * return these arrays themselves.
    */
   static class MenuSection{
      private final int title_;
      private final int[] items_;
      private final String[] urls_;
      public MenuSection(int title, StringPair[] items){
         title_ = title;
         items_ = new int[items.length];
         urls_ = new String[items.length];
         for(int i = 0; i < items.length; i++){
             items_[i] = items[i].first();
            urls_[i] = items[i].second();
         }
      }
      public int title(){ return title_; }
      public int[] items(){ return items_; }
      public String[] urls(){ return urls_; }
   }
   /**
    * Turns a list of sections into parallel arrays indexed by section: title IDs, the item ID
    * arrays and the URL prefix arrays.
    */
   static class MenuSectionsList{
      private final int[] sections_;
      private final int[][] items_;
      private final String[][] urls_;
      public MenuSectionsList(MenuSection[] sections){
         sections_ = new int[sections.length];
         items_ = new int[sections.length][];
         urls_ = new String[sections.length][];
         for(int i = 0; i < sections.length; i++){
            sections_[i] = sections[i].title();
            items_[i] = sections[i].items();
            urls_[i] = sections[i].urls();
         }
      }
      public int[] sections(){ return sections_; }
      public int[][] items(){ return items_; }
      public String[][] urls(){ return urls_; }
   }
   /**
    * The dashboard menu has one section with six entries, each pairing a label message ID with a
    * page prefix that mainMenu completes with the extension.
    */
   private static MenuSectionsList sectionsList =
      new MenuSectionsList(new MenuSection[]{
         new MenuSection(PRTMessageConstants.DASHBOARD_PROCESS, new StringPair[]{
            new StringPair(PRTMessageConstants.DASHBOARD, "dashboardHealth."),
            new StringPair(PRTMessageConstants.DASHBOARD_HEALTH_STARTUP_MESSAGES, "dashboardStartup."),
            new StringPair(PRTMessageConstants.DASHBOARD_PROCESS_SETTINGS, "prtSettings."),
            new StringPair(PRTMessageConstants.DASHBOARD_ENVIRONMENT, "dashboardEnvironment."),
            new StringPair(PRTMessageConstants.DASHBOARD_PROCESS, "dashboardProcess."),
            new StringPair(PRTMessageConstants.DASHBOARD_DIAGNOSTIC, "dashboardDiagnostic.")
         })
      });
   /**
    * Static fields initialize in textual order, so these three must stay below sectionsList; above
    * it they would call methods on a null reference during class initialization.
    */
   private static int[] sections = sectionsList.sections();
   private static int[][] items = sectionsList.items();
   private static String[][] urls = sectionsList.urls();
}
