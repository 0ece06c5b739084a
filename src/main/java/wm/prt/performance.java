/*
 * Exposes static services that switch the server's runtime performance collection on and off,
 * report and clear it, write it to XML or CSV under the package's performance directory, merge
 * exported XML back in, and turn it into per-model and per-database reports. The raw timings live
 * in PerformanceCollector, and this class keeps only shared static state beside them: the
 * collection window dates, the JDBC pool and model environments seen so far, and the results of
 * the last analysis. Each public service reads its inputs from the pipeline cursor and writes a
 * Status, and for file work a Message, back to it. Analysis and export both first rebuild the
 * per-model CPU totals, because the model environment listing is driven by that map.
 */
package wm.prt;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.performance.DBEnvironment;
import com.wm.app.prt.performance.DBPerformanceData;
import com.wm.app.prt.performance.DBResult;
import com.wm.app.prt.performance.EnvironmentCollector;
import com.wm.app.prt.performance.InstanceCPUResult;
import com.wm.app.prt.performance.ModelEnvironment;
import com.wm.app.prt.performance.ModelPerformanceData;
import com.wm.app.prt.performance.ModelResult;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.performance.PerformanceData;
import com.wm.app.prt.performance.PerformanceEnvironment;
import com.wm.app.prt.performance.PerformanceResult;
import com.wm.app.prt.performance.StepPerformanceData;
import com.wm.app.prt.util.FileUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Provides services to specify whether runtime performance data is collected, 
 * clear the collected values, export the collected values to a file, 
 * import an exported collection back into memory, and analyze the collection.
 *
 */
public final class performance {
    
    /**
     * Keys of the top-level IData written by exportCollection and read back by
     * importCollectionFromIData; an exported file only imports fully if both sides use the same
     * key for each timing set.
     */
    private final static String FILE_KEY_TRANSITION_END_TIMES = "transitionEndTimes";
    private final static String FILE_KEY_TRANSITION_START_TIMES = "transitionStartTimes";
    private final static String FILE_KEY_BIZ_LOGIC_END_TIMES = "bizLogicEndTimes";
    private final static String FILE_KEY_BIZ_LOGIC_START_TIMES = "bizLogicStartTimes";
    private final static String FILE_KEY_STEP_END_TIMES = "stepEndTimes";
    private final static String FILE_KEY_STEP_START_TIMES = "stepStartTimes";
    private final static String FILE_KEY_INSTANCE_END_TIMES = "instanceEndTimes";
    private final static String FILE_KEY_INSTANCE_START_TIMES = "instanceStartTimes";
    private final static String FILE_KEY_INSTANCE_CPU_TIMES = "instanceCPUTimes";
    private final static String FILE_KEY_DATABASE_CONNECTION_TIMES = "databaseConnectionTimes";
    private final static String FILE_KEY_DATABASE_EXECUTION_TIMES = "databaseExecutionTimes";
    private final static String FILE_KEY_COLLECTION_END = "collectionEnd";
    private final static String FILE_KEY_COLLECTION_START = "collectionStart";
    private final static String FILE_KEY_DATABASE_ENVIRONMENT = "databaseEnvironment";
    private final static String FILE_KEY_MODEL_ENVIRONMENT = "modelEnvironment";
    private final static String SUCCESS_STR = "SUCCESS";
    private final static String FAIL_STR = "FAIL";
    /**
     * Put as the Status when no instance CPU times are held, in which case export and analysis do
     * nothing else.
     */
    private final static String EMPTY_COLLECTION_STR = "Collection Is Empty";
    private final static String STATUS_STR = "Status";
    private final static String MESSAGE_STR = "Message";
    /**
     * Built once at class load from the server home directory, with a trailing slash so folder and
     * file names can be appended directly; it is the base of every path and the root passed to
     * FileUtils validation.
     */
    private final static String PERF_DIR = com.wm.app.b2b.server.Server.getHomeDir().getPath() + "/packages/WmPRT/performance/";
    
    /**
     * Null until the first start, after a clear, or until an import supplies one.
     */
    private static Date collectionStart;
    /**
     * Null while collection runs or before any stop; export substitutes the current time when it
     * is null.
     */
    private static Date collectionEnd;
    /**
     * Accumulates the JDBC pools and model environments captured at start, export, analysis and
     * import; clearCollection replaces the object rather than emptying it.
     */
    private static PerformanceEnvironment environment = new PerformanceEnvironment();
    /**
     * Holds the output of the last analysis; its maps stay null until analyzeCollection fills
     * them, except instanceCPUResults, which export also sets.
     */
    private static Results results = new Results();

    
    /**
     * Starts collecting performance data.  
     * 
     * The ClearData input parameter indicates whether the server should clear
     * any previously collected performance data.
     * 
     * @param pipe input parameters for this service.  Contains the following names:
     * 			String ClearData.  Service returns:
     *          String Status
     */
    public static void startCollection(IData pipe) {
    	IDataCursor pipeCur = pipe.getCursor();
    	// Unless ClearData reads as true, the data already held is kept and new timings are added
    	// to it.
    	boolean clearData = IDataUtil.getBoolean( pipeCur, "ClearData" );
    	if (clearData) {
    		clearCollection();
    	}
        // Records the current JDBC pool setup so database results can later be shown with their
        // environment; pools are added to whatever is already held.
        environment.addJDBCPool(EnvironmentCollector.getJDBCPool());
        
        // A start that keeps the collected data keeps its start time as well.
        if (collectionStart == null) {
            collectionStart = new Date();
        }
        // With the end cleared, export stamps the current time as the end until the next stop.
        collectionEnd = null;  // remove any previous collection end time
        // Collection is enabled last, after the dates and environment are in place.
        PerformanceCollector.setPerfCollectionEnabled(true);
        IDataUtil.put( pipeCur, STATUS_STR, SUCCESS_STR );
        pipeCur.destroy();
    }

    /**
     * Stops collecting performance data.  If startCollection is invoked after 
     * stopping the data collection without clearing it, the performance data 
     * collected so far is combined along with any new performance data.
     * 
     * @param pipe input parameters for this service.  Service returns:
     *          String Status
     */
    public static void stopCollection(IData pipe) {
        // Every stop overwrites the end time, so calling it twice moves the end to the second
        // call; the start time is left alone.
        collectionEnd = new Date();
        
    	PerformanceCollector.setPerfCollectionEnabled(false);
        IDataCursor pipeCur = pipe.getCursor();
        IDataUtil.put( pipeCur, STATUS_STR, SUCCESS_STR );
        pipeCur.destroy();
    }

    /**
     * Retrieves the current performance data collection status, including
     * whether collection is currently enabled and the current number of 
     * running and completed instances being tracked in the collections.
     * 
     * @param pipe input parameters for this service.  Service returns:
     * 			String Status; 
     * 			Long InstanceStartCount; 
     * 			Long InstanceEndCount
     */
    public static void collectionStatus(IData pipe) {
        String status;
        if ( PerformanceCollector.isPerfCollectionEnabled() ) {
            status = "Enabled";
        } else {
            status = "Disabled";
        }
        IDataCursor pipeCur = pipe.getCursor();
        IDataUtil.put( pipeCur, STATUS_STR, status );
        // The counts are the current sizes of the collector's instance start and end maps, read at
        // the moment of the call while collection may still be adding to them.
        IDataUtil.put( pipeCur, "InstanceStartCount", (long) PerformanceCollector.getInstanceStartTimes().size() );
        IDataUtil.put( pipeCur, "InstanceEndCount", (long) PerformanceCollector.getInstanceEndTimes().size() );
        pipeCur.destroy();
    }
    
    /**
     * Clears any performance data collection from memory.  
     * @param pipe input parameters for this service.  Service returns:
     *          String Status
     */
    public static void clearCollection(IData pipe) {
    	// Shares the private clearCollection with the start and import services, then only reports
    	// SUCCESS.
    	clearCollection();
    	IDataCursor pipeCur = pipe.getCursor();
        IDataUtil.put( pipeCur, STATUS_STR, SUCCESS_STR );
        pipeCur.destroy();
    }
    
    /**
     * Imports one or more XML files into the performance data collection in memory. 
     * 
     * An XML performance file is generated by exporting a data collection via 
     * <code>exportCollection</code>.  The <code>FolderName</code> input
     * parameter specifies the name of a subdirectory under the 
     * <code>WmPRT/performance</code> directory.  Files read from the subdirectory
     * then get loaded into the performance data collection.
     * 
     * The ClearData input parameter indicates whether the server should clear
     * any previously collected performance data before loading the files.
     * 
     * @param pipe input parameters for this service.  Contains the following names:
     * 			String FolderName; 
     * 			String ClearData.  Service returns:
     *          String Status; String Message
     */
    public static void importXMLCollections(IData pipe) {
    	IDataCursor pipeCur = pipe.getCursor();
    	String folderName = IDataUtil.getString( pipeCur, "FolderName" );
    	boolean clearData = IDataUtil.getBoolean( pipeCur, "ClearData" );
    	if (clearData) {
    		// Clearing happens before the folder is checked, so with ClearData true a bad folder
    		// name still leaves the collection empty.
    		clearCollection();
    	}
    	// The base directory is created if absent before the folder is validated against it.
    	createPerfDir();
    	File[] collectionFiles;
    	File collectionFolder;
    	// The folder name is appended to PERF_DIR as given; validateDirectory then receives
    	// PERF_DIR as the root the result is checked against.
    	folderName = PERF_DIR + folderName;
    	try {
    		FileUtils.validateDirectory(folderName, PERF_DIR);
	    	collectionFolder = new File(folderName);
	    	// A missing folder is a failure; an existing folder with no usable files is not, and
	    	// still reports SUCCESS.
	    	if (!collectionFolder.exists()) {
	    		IDataUtil.put( pipeCur, STATUS_STR, FAIL_STR );
	    		IDataUtil.put( pipeCur, MESSAGE_STR, "Collection folder " + collectionFolder.getCanonicalPath() + " does not exist");
	    		pipeCur.destroy();
	    		return;
	    	}
    	} catch (ProcessException e) {
    		// Validation failures and canonical path errors both end the call with FAIL and the
    		// exception's localized message, before any file is read.
    		IDataUtil.put( pipeCur, STATUS_STR, FAIL_STR );
    		IDataUtil.put( pipeCur, MESSAGE_STR, e.getLocalizedMessage());
    		pipeCur.destroy();
    		return;
    	} catch (IOException e) {
    		IDataUtil.put( pipeCur, STATUS_STR, FAIL_STR );
    		IDataUtil.put( pipeCur, MESSAGE_STR, e.getLocalizedMessage());
    		pipeCur.destroy();
    		return;
    	}
    	// listFiles returns null when the path is not a directory or cannot be listed, in which
    	// case nothing is imported yet SUCCESS is still reported. Only top-level files are read,
    	// since subdirectories fail the isFile test.
    	collectionFiles = collectionFolder.listFiles();
    	if (collectionFiles != null) {
	    	for (int i = 0; i < collectionFiles.length; i++) {	    		
	    		File collectionFile = collectionFiles[i];
	    		if (collectionFile.isFile() && collectionFile.canRead()) {
		    		IDataXMLCoder coder = new IDataXMLCoder();
		    		IData collection;
		    		try {
		    			// Each readable file is decoded on its own, so one bad file does not stop
		    			// the others from being merged.
		    			collection = coder.readFromFile(collectionFile);
		    		} catch (IOException e) {
		    			// skip unreadable files
		    			continue;
		    		} catch (InvalidDatatypeException e) {
		    			// skip files that are not valid collections
		    			continue;
		    		}
		    		if (collection != null) {
		    			// Each decoded file is merged into the shared collector and environment
		    			// with nothing cleared between files, so several exports combine into one
		    			// collection.
		    			importCollectionFromIData(collection);
		    		}
	    		}
	    	}
    	}
    	IDataUtil.put( pipeCur, STATUS_STR, SUCCESS_STR );
    	try {
			// getCanonicalPath can throw, which turns an already completed import into a FAIL
			// status; the merged data stays in memory either way.
			IDataUtil.put( pipeCur, MESSAGE_STR, "Collection imported from " + collectionFolder.getCanonicalPath());
		} catch (IOException e) {
    		IDataUtil.put( pipeCur, STATUS_STR, FAIL_STR );
    		IDataUtil.put( pipeCur, MESSAGE_STR, e.getLocalizedMessage());
    		pipeCur.destroy();
    		return;
		}
    	pipeCur.destroy();
    }
    
    /**
     * Generates performance data files based on the collected performance data 
     * in memory.
     * 
     * The <code>Format</code> input parameter can be set to <code>CSV</code> to 
     * write the collected performance data to multiple CSV files (one per performance
     * data collection type) or <code>XML</code> to write the collection to a 
     * single XML file.  Files are  written to the WmPRT/performance directory.
     * 
     * The optional <code>FileName</code> input parameter allows the caller to optionally 
     * specify the name of the performance data file or, for CSV, the prefix to the 
     * performance data files.
     * 
     * This service will provide the exported file names, including the
     * path to the files, as output.
     * 
     * @param pipe input parameters for this service.  Service returns:
     * 			String Status
     *          String Message
     *  Contains the following names:
     * 			String FileName;
     * 			String Format
     */
    public static void exportCollection(IData pipe) {
    	IDataCursor pipeCur = pipe.getCursor();
    	String fileName = IDataUtil.getString( pipeCur, "FileName" );
    	String format = IDataUtil.getString( pipeCur, "Format");
    	String message = null;
        
    	// Emptiness is judged only by the instance CPU times, so step or database timings without
    	// any CPU entry are not exported.
    	if (PerformanceCollector.getInstanceCPUTimes().isEmpty()) {
    		IDataUtil.put( pipeCur, STATUS_STR, EMPTY_COLLECTION_STR  );
    		pipeCur.destroy();
    		return;
    	}
    	
        // A collection still running is exported with the current time as its end, without
        // changing collectionEnd itself.
        Date tmpCollectionEnd = collectionEnd != null ? collectionEnd : new Date();
        // Refreshes results.instanceCPUResults and the model environments; both the XML and CSV
        // paths read model environments through that map, so this must come before either.
        getModelEnvironments();
        createPerfDir();
        if (fileName == null) {
            // The default name ends in the current epoch milliseconds, so repeated exports get
            // distinct names unless made in the same millisecond.
            fileName = "PE_Collection_" + new Date().getTime();
        }
        // For XML the .xml extension is added to this path; for CSV it serves as the prefix of
        // nine files.
        fileName = PERF_DIR + fileName;
        // Any Format other than XML or CSV writes nothing and reports FAIL.
        if ("XML".equals(format)) {
        	String exportFileName = fileName + ".xml";
        	IData exportData = IDataFactory.create();
        	IData environmentData = exportEnvironmentToIData();
        	// The environment arrays and the timing arrays go into one IData whose keys are the
        	// FILE_KEY constants, the layout importCollectionFromIData expects.
        	IDataUtil.merge(environmentData, exportData);
        	IData collection = exportCollectionToIData(tmpCollectionEnd);
        	IDataUtil.merge(collection, exportData);
        	
            IDataXMLCoder coder = new IDataXMLCoder();
            try {
            	try {
            		// The target path is checked against PERF_DIR before anything is written; a
            		// failed check reports FAIL with the validator's message.
            		FileUtils.validateFile(exportFileName, PERF_DIR , true);
            	} catch (ProcessException e) {
            		IDataUtil.put( pipeCur, STATUS_STR, FAIL_STR );
            		IDataUtil.put( pipeCur, MESSAGE_STR, e.getLocalizedMessage());
            		pipeCur.destroy();
            		return;
            	}
    			File exportFile = new File(exportFileName);
            	coder.writeToFile(exportFile, exportData);
            	message = "Collection exported to XML file \"" + exportFile.getCanonicalPath() + "\"";
			} catch (IOException e) {
	    		IDataUtil.put( pipeCur, STATUS_STR, FAIL_STR );
	    		IDataUtil.put( pipeCur, MESSAGE_STR, e.getLocalizedMessage());
	    		pipeCur.destroy();
	    		return;
			}
        } else if ("CSV".equals(format)) {
	        try {
	            // The CSV files are written in turn; if one throws, those already written remain
	            // and the rest are skipped.
	            InstanceCPUResult.exportToCSV(fileName + "_Instance_CPU.csv", PERF_DIR, InstanceCPUResult.computeInstanceCPUResultsByInstance(PerformanceCollector.getInstanceCPUTimes()).values()); 
	            // Wall, step, business logic and transition files are written from joined start
	            // and end copies, so a row pairs an entry's start with its end when both were
	            // recorded.
	            PerformanceData.exportToCSV(fileName + "_Instance_Wall.csv", PERF_DIR, combineStartEndData(PerformanceCollector.getInstanceStartTimes(), PerformanceCollector.getInstanceEndTimes()).values());
	            PerformanceData.exportToCSV(fileName + "_Step.csv", PERF_DIR, combineStartEndData(PerformanceCollector.getStepStartTimes(), PerformanceCollector.getStepEndTimes()).values());
	            PerformanceData.exportToCSV(fileName + "_Business_Logic.csv", PERF_DIR, combineStartEndData(PerformanceCollector.getBizLogicStartTimes(), PerformanceCollector.getBizLogicEndTimes()).values());
	            PerformanceData.exportToCSV(fileName + "_Transition.csv", PERF_DIR, combineStartEndData(PerformanceCollector.getTransitionStartTimes(), PerformanceCollector.getTransitionEndTimes()).values());
	            PerformanceData.exportToCSV(fileName + "_Database_Execution.csv", PERF_DIR, PerformanceCollector.getDatabaseExecutionTimes());
	            PerformanceData.exportToCSV(fileName + "_Database_Connection.csv", PERF_DIR, PerformanceCollector.getDatabaseConnectionTimes());
	            DBEnvironment.exportToCSV(fileName + "_Database_Environment.csv", PERF_DIR, environment.getJDBCPools().values());
	            ModelEnvironment.exportToCSV(fileName + "_Model_Environment.csv", PERF_DIR, retrieveModelEnvironments());
	            // The message names the prefix path, not any of the written files.
	            File exportFile = new File(fileName);
	            message = "Collection exported to CSV files starting with " + exportFile.getCanonicalPath();
	        } catch (ProcessException e) {
	    		IDataUtil.put( pipeCur, STATUS_STR, FAIL_STR );
	    		IDataUtil.put( pipeCur, MESSAGE_STR, e.getLocalizedMessage());
	    		pipeCur.destroy();
	    		return;
	        } catch (IOException e) {
	    		IDataUtil.put( pipeCur, STATUS_STR, FAIL_STR );
	    		IDataUtil.put( pipeCur, MESSAGE_STR, e.getLocalizedMessage());
	    		pipeCur.destroy();
	    		return;
	        } 
        } else {
    		// An unknown or missing Format fails only after getModelEnvironments and createPerfDir
    		// have run, so environments may still have been added.
    		IDataUtil.put( pipeCur, STATUS_STR, FAIL_STR );
    		IDataUtil.put( pipeCur, MESSAGE_STR, "Format must be XML or CSV");
    		pipeCur.destroy();
    		return;
        }
    	// Reached only by the XML and CSV branches, each of which sets message.
    	IDataUtil.put( pipeCur, STATUS_STR, SUCCESS_STR );
        IDataUtil.put( pipeCur, MESSAGE_STR, message );
        pipeCur.destroy();
    }
    
    /**
     * Analyzes the collected performance data and provides detail reports.
     * 
     * The <code>IncludeDBDetail</code> input parameter determines whether the 
     * results include the insert, update, select and delete details for each 
     * table in the collection.
     * 
     * @param pipe input parameters for this service.  Service returns:
     * 			String Status
     *          Date "Collection start"
     *          Date "Collection end"
     *          IData Model Results
     *          IData Database Results.  
     *  Contains the following names:
     * 			String IncludeDBDetail
     */
    public static void analyzeCollection(IData pipe) {
    	IDataCursor pipeCur = pipe.getCursor();
    	boolean includeDBDetail = IDataUtil.getBoolean(pipeCur, "IncludeDBDetail");
    	
    	// Same emptiness rule as export: without instance CPU times no analysis runs and earlier
    	// results are left as they were.
    	if (PerformanceCollector.getInstanceCPUTimes().isEmpty()) {
    		IDataUtil.put( pipeCur, STATUS_STR, EMPTY_COLLECTION_STR  );
    		pipeCur.destroy();
    		return;
    	}
    	// getModelEnvironments computes instanceCPUResults afresh from the current collector contents.
    	performModelAnalysis();
    	performDatabaseAnalysis();
        // Model environments are gathered before formatting because formatModelInstances reads
        // them for each model it lists.
        getModelEnvironments();
        IDataUtil.put( pipeCur, STATUS_STR, SUCCESS_STR  );
        // Dates are put only when set, so a running collection has no "Collection end" entry.
        if (collectionStart != null) {
        	IDataUtil.put( pipeCur, "Collection start", collectionStart);
        }
        if (collectionEnd != null) {
        	IDataUtil.put( pipeCur, "Collection end", collectionEnd);
        }
        IDataUtil.put( pipeCur, "Model Results", formatModelResults());
        IDataUtil.put( pipeCur, "Database Results", formatDatabaseResults(includeDBDetail));
        pipeCur.destroy();
    }
    
    /**
     * Builds all per-model results from the collector's current contents, replacing the previous
     * analysis fields. Instance wall times are kept per model; step, business logic and transition
     * times per model and then per step key "sid:sidIter". The "Instance" figure of each
     * ModelResult comes from CPU totals, not wall times, and only business logic and transition
     * totals are added beside it, never step times.
     */
    private static void performModelAnalysis() {
        Map perfData = combineStartEndData(PerformanceCollector.getInstanceStartTimes(), PerformanceCollector.getInstanceEndTimes());
        results.instancePerfResults = computeResults(perfData, false);
        
        perfData = combineStartEndData(PerformanceCollector.getStepStartTimes(), PerformanceCollector.getStepEndTimes());
        results.stepPerfResults = computeResults(perfData, true);
        
        perfData = combineStartEndData(PerformanceCollector.getBizLogicStartTimes(), PerformanceCollector.getBizLogicEndTimes());
        results.bizLogicPerfResults = computeResults(perfData, true);
        
        perfData = combineStartEndData(PerformanceCollector.getTransitionStartTimes(), PerformanceCollector.getTransitionEndTimes());
        results.transitionPerfResults = computeResults(perfData, true);
        
        results.instanceCPUResults = computeInstanceCPUResultsByModel(PerformanceCollector.getInstanceCPUTimes());
        
        Map modelResults = new HashMap();
	    computeModelResults(results.instanceCPUResults, "Instance", modelResults, false);
	    computeModelResults(results.bizLogicPerfResults, "Business Logic", modelResults, true);
	    computeModelResults(results.transitionPerfResults, "Transition", modelResults, true);
	    // Runs only after all three labels have been recorded for every model.
	    ModelResult.computeModelResultTotalTime(modelResults);
	    results.modelResults = modelResults;
	    results.overallModelResult = ModelResult.computeOverallModelResult(modelResults.values());
    }
    /**
     * Empties the collector's timings and drops the window dates; environment and results are
     * replaced with new objects, not emptied.
     */
    private static void clearCollection() {
    	PerformanceCollector.clearTimes();
    	collectionStart = null;
    	collectionEnd = null;
    	environment = new PerformanceEnvironment();
    	results = new Results();
    }
    /**
     * Adds one figure per model under label to modelResults. For step maps the figure is the sum
     * of getTotal over all step keys of that model, e.g. two steps totalling 120 and 80 give 200
     * under "Business Logic"; otherwise the entry value is the model's summed CPU time, and a null
     * value adds nothing.
     */
    private static void computeModelResults(Map perfResults, String label, Map modelResults, boolean hasSteps) {
    	Iterator iter = perfResults.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            ModelIdentifier modelIdentifier = (ModelIdentifier) entry.getKey();
            if (hasSteps) {
            	long totalTime = 0;
            	Map steps = (Map) entry.getValue();
            	Iterator iter2 = steps.values().iterator();
            	while (iter2.hasNext()) {
            		PerformanceResult perfResult = (PerformanceResult) iter2.next();
            		totalTime += perfResult.getTotal();
            	}
            	ModelResult.updateModelResults(modelResults, modelIdentifier, label, totalTime);
            } else {
            	Long instanceCPUTime = (Long) entry.getValue();
            	if (instanceCPUTime != null) {
            		ModelResult.updateModelResults(modelResults, modelIdentifier, label, instanceCPUTime.longValue() );
            	}
            }
        }
    }
    
    /**
     * Needs a completed performModelAnalysis, since it reads overallModelResult and the result
     * maps directly.
     */
    private static IData formatModelResults() {
    	IData output = IDataFactory.create();
    	IDataCursor outputCur = output.getCursor();
    	IDataUtil.put(outputCur, "Overall Model Result", results.overallModelResult.format());
    	IDataUtil.put(outputCur, "Models", formatModelInstances());
    	outputCur.destroy();
    	return output;
    }
    
    /**
     * Builds one entry per model that has instance wall times, keyed "modelId (version)", e.g. a
     * model with id Orders and version 2 appears as "Orders (2)". Models with CPU or step data but
     * no instance start or end are not listed.
     */
    private static IData formatModelInstances() {
    	IData output = IDataFactory.create();
    	IDataCursor outputCur = output.getCursor();
    	Iterator iter = results.instancePerfResults.entrySet().iterator();
    	while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            ModelIdentifier modelIdentifier = (ModelIdentifier) entry.getKey();
            String perfKey = modelIdentifier.getModelId() + " (" + modelIdentifier.getModelVersion() + ")";
            IData resultData = ((PerformanceResult) entry.getValue()).format(true);
            // A model that has wall times but no CPU or step data yet (an instance just started)
            // has no ModelResult, and adds no model figures.
            ModelResult modelResult = (ModelResult) results.modelResults.get(modelIdentifier);
            IData modelData = modelResult == null ? IDataFactory.create() : modelResult.format();
            IDataUtil.merge(modelData, resultData);
            // Step maps are null for a model with no data of that kind; formatStepResults then
            // yields an empty group under its label.
            IData stepData = formatStepResults((Map) results.stepPerfResults.get(modelIdentifier), "Steps");
            IDataUtil.merge(stepData, resultData);
            stepData = formatStepResults((Map) results.bizLogicPerfResults.get(modelIdentifier), "Business Logic");
            IDataUtil.merge(stepData, resultData);
            stepData = formatStepResults((Map) results.transitionPerfResults.get(modelIdentifier), "Transition");
            IDataUtil.merge(stepData, resultData);
            IData modelEnv = formatModelEnvironment(modelIdentifier);
            IDataUtil.merge(modelEnv, resultData);
            IDataUtil.put(outputCur, perfKey, resultData);
    	}
    	outputCur.destroy();
    	return output;
    }
    
    /**
     * Wraps one model's step results in a single-key IData, label mapped to an IData of step key
     * to formatted result, ready to be merged into the model's entry.
     */
    private static IData formatStepResults(Map steps, String label) {
    	IData output = IDataFactory.create();
    	IDataCursor outputCur = output.getCursor();
    	IData stepData = IDataFactory.create();
    	IDataCursor stepDataCur = stepData.getCursor();
    	if (steps != null) {
	    	Iterator iter = steps.entrySet().iterator();
	    	while (iter.hasNext()) {
	            Map.Entry entry = (Map.Entry) iter.next();
	            String key = (String) entry.getKey();
	            // Step results are formatted with format(false), while model-level results in
	            // formatModelInstances use format(true).
	            IData resultData = ((PerformanceResult) entry.getValue()).format(false);
	            IDataUtil.put(stepDataCur, key, resultData);
	        }
    	}
    	stepDataCur.destroy();
    	IDataUtil.put(outputCur, label, stepData);
    	outputCur.destroy();
    	return output;
    }
    
    /**
     * Recomputes database totals from the collector on each call. Connection times are only
     * summed; execution times are also grouped by table, with each DBResult holding time per
     * operation.
     */
    private static void performDatabaseAnalysis() {
    	// Reset results from any previous analysis
    	results.totalDBConnTime = 0;
    	results.totalDBExecTime = 0;
    	results.dbResults = new HashMap();
    	
    	// Connection times are summed without regard to pool or model.
    	Iterator iter = PerformanceCollector.getDatabaseConnectionTimes().iterator();
    	while (iter.hasNext()) {
    		PerformanceData dbConnPerfData = (PerformanceData) iter.next();
    		results.totalDBConnTime += dbConnPerfData.computeTime();
    	}
    	
    	Iterator iter1 = PerformanceCollector.getDatabaseExecutionTimes().iterator();
    	while (iter1.hasNext()) {
    		DBPerformanceData dbExecPerfData = (DBPerformanceData) iter1.next();
    		long operationTime = dbExecPerfData.computeTime();
    		results.totalDBExecTime += operationTime;
			DBResult dbResult = (DBResult) results.dbResults.get(dbExecPerfData.getTable());
			if (dbResult == null) {
				// The first execution seen for a table creates its DBResult from that operation
				// and time; every later one for the same table goes through addTime.
				results.dbResults.put(dbExecPerfData.getTable(), new DBResult(dbExecPerfData.getTable(), dbExecPerfData.getOperation(), operationTime));
			} else {
				dbResult.addTime(dbExecPerfData.getOperation(), operationTime);
			}
    	}
    }
    /**
     * Totals are rendered as strings. With includeDetail, executions are split into four groups by
     * operation, each mapping table to time, and a table appears in a group only when its time for
     * that operation is above zero.
     */
    private static IData formatDatabaseResults(boolean includeDetail) {
    	IData output = IDataFactory.create();
    	IDataCursor outputCur = output.getCursor();
    	IDataUtil.put(outputCur, "Environment", formatDBEnvironment());
    	IDataUtil.put(outputCur, "Total DB Connection Time (ms)", String.valueOf(results.totalDBConnTime));
    	IDataUtil.put(outputCur, "Total DB Execution Time (ms)", String.valueOf(results.totalDBExecTime));
    	if (includeDetail) {
    		IData detailResultsData = IDataFactory.create();
	    	IDataCursor detailResultsDataCur = detailResultsData.getCursor();
	    	IData insertResults = IDataFactory.create();
	    	IDataCursor insertResultsCur = insertResults.getCursor();
	    	IData updateResults = IDataFactory.create();
	    	IDataCursor updateResultsCur = updateResults.getCursor();
	    	IData selectResults = IDataFactory.create();
	    	IDataCursor selectResultsCur = selectResults.getCursor();
	    	IData deleteResults = IDataFactory.create();
	    	IDataCursor deleteResultsCur = deleteResults.getCursor();
	    	Iterator iter = results.dbResults.values().iterator();
	    	while (iter.hasNext()) {
	    		DBResult dbResult = (DBResult) iter.next();
	    		if (dbResult.getInsertTime() > 0) {
	    			IDataUtil.put(insertResultsCur, dbResult.getTable(), String.valueOf(dbResult.getInsertTime()));
	    		}
	    		if (dbResult.getUpdateTime() > 0) {
	    			IDataUtil.put(updateResultsCur, dbResult.getTable(), String.valueOf(dbResult.getUpdateTime()));
	    		}
	    		if (dbResult.getSelectTime() > 0) {
	    			IDataUtil.put(selectResultsCur, dbResult.getTable(), String.valueOf(dbResult.getSelectTime()));
	    		}
	    		if (dbResult.getDeleteTime() > 0) {
	    			IDataUtil.put(deleteResultsCur, dbResult.getTable(), String.valueOf(dbResult.getDeleteTime()));
	    		}
	    	}
	    	insertResultsCur.destroy();
	    	updateResultsCur.destroy();
	    	selectResultsCur.destroy();
	    	deleteResultsCur.destroy();
	    	IDataUtil.put(detailResultsDataCur,"Insert (ms)", insertResults);
	    	IDataUtil.put(detailResultsDataCur,"Update (ms)", updateResults);
	    	IDataUtil.put(detailResultsDataCur,"Select (ms)", selectResults);
	    	IDataUtil.put(detailResultsDataCur,"Delete (ms)", deleteResults);
	    	detailResultsDataCur.destroy();
	    	IDataUtil.put(outputCur, "Detail DB Execution Time", detailResultsData);
    	}
    	outputCur.destroy();
    	return output;
    }
    /**
     * One entry per JDBC pool, keyed by the pool map's key and holding that pool's formatted
     * environment.
     */
    private static IData formatDBEnvironment() {
    	IData dbEnvironment = IDataFactory.create();
    	IDataCursor dbEnvironmentCur = dbEnvironment.getCursor();
    	Map jdbcPools = environment.getJDBCPools();
    	Iterator iter = jdbcPools.entrySet().iterator();
    	while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            IDataUtil.put(dbEnvironmentCur, (String) entry.getKey(), ((DBEnvironment) entry.getValue()).format());
        }
    	dbEnvironmentCur.destroy();
    	return dbEnvironment;
    }
    /**
     * Lists the model's environments keyed by the map's key, wrapped under "Environment" so they
     * merge into the model entry as a single group.
     */
    private static IData formatModelEnvironment(ModelIdentifier modelIdentifier) {
    	IData modelEnvironment = IDataFactory.create();
    	IDataCursor modelEnvironmentCur = modelEnvironment.getCursor();
    	Map servers = environment.getModelEnvs(modelIdentifier);
    	Iterator iter = servers.entrySet().iterator();
    	while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            IDataUtil.put(modelEnvironmentCur, (String) entry.getKey(), ((ModelEnvironment) entry.getValue()).format());
        }
    	modelEnvironmentCur.destroy();
    	
    	IData output = IDataFactory.create(
    			new Object[][]{
    					{"Environment", modelEnvironment}
    			}
    	);
    	return output;
    }
    
    private static void getModelEnvironments() {
    	// This is computed on each call so export can run without a prior analysis and sees the
    	// models of CPU times added since.
    	results.instanceCPUResults = computeInstanceCPUResultsByModel(PerformanceCollector.getInstanceCPUTimes());
        Iterator iter = results.instanceCPUResults.keySet().iterator();
        while (iter.hasNext()) {
            ModelIdentifier modelIdentifier = (ModelIdentifier) iter.next();
            // An environment is added for every model present in the CPU totals, each time this
            // runs.
            environment.addModelEnv(EnvironmentCollector.getModelEnvironment(modelIdentifier));
        }
    }
    
    /**
     * mkdir creates only the last directory level, so the packages/WmPRT directory must already
     * exist for this to succeed.
     */
    private static void createPerfDir() {
    	File perfDir = new File(PERF_DIR);
    	if (perfDir.isDirectory()) {
    		return;
    	}
    	perfDir.mkdir();
    }
    
    /**
     * Converts the environment to typed arrays under the two environment keys, matching the casts
     * importCollectionFromIData applies when reading them back. Model environments are listed
     * through results.instanceCPUResults, so getModelEnvironments must have run first.
     */
    private static IData exportEnvironmentToIData() {
    	// The array is sized from one values() call and filled from a second, so the pool map must
    	// not change in between.
    	DBEnvironment[] dbEnvArray = new DBEnvironment[environment.getJDBCPools().values().size()];
    	environment.getJDBCPools().values().toArray(dbEnvArray);
    	List modelEnvs = retrieveModelEnvironments();
    	ModelEnvironment[] modelEnvArray = new ModelEnvironment[modelEnvs.size()];
    	modelEnvs.toArray(modelEnvArray);
    	IData returnData = IDataFactory.create(
    			new Object[][]{
    					{FILE_KEY_DATABASE_ENVIRONMENT, dbEnvArray},
    					{FILE_KEY_MODEL_ENVIRONMENT, modelEnvArray}
    			}
    	);
    	return returnData;
    }
    /**
     * Flattens the environments of every model in results.instanceCPUResults, all servers per
     * model, into one list; models absent from that map are left out even if environments for them
     * are held.
     */
    private static List retrieveModelEnvironments() {
    	List modelEnvs = new ArrayList();
    	Iterator iter = results.instanceCPUResults.keySet().iterator();
        while (iter.hasNext()) {
            ModelIdentifier modelIdentifier = (ModelIdentifier) iter.next();
            Map servers = environment.getModelEnvs(modelIdentifier);
            Iterator iter2 = servers.values().iterator();
            while (iter2.hasNext()) {
            	modelEnvs.add(iter2.next());
            }
        }
        return modelEnvs;
    }
    
    /**
     * Writes the window dates and every collector timing set as arrays. Map-backed sets are
     * written as their values only; on import the keys are rebuilt from fields of each entry, by
     * pid for instance data and by pid, sid and sidIter for step-level data.
     */
    private static IData exportCollectionToIData(Date tmpCollectionEnd) {
    	IData collection = IDataFactory.create();
    	IDataCursor collectionCur = collection.getCursor();
    	// collectionStart may be null here, and the end passed in is the stop time or the moment
    	// of export.
    	IDataUtil.put(collectionCur, FILE_KEY_COLLECTION_START, collectionStart);
    	IDataUtil.put(collectionCur, FILE_KEY_COLLECTION_END, tmpCollectionEnd);
    	IDataUtil.put(collectionCur, FILE_KEY_INSTANCE_CPU_TIMES, ModelPerformanceData.toArray(PerformanceCollector.getInstanceCPUTimes()));
    	IDataUtil.put(collectionCur, FILE_KEY_INSTANCE_START_TIMES, ModelPerformanceData.toArray(PerformanceCollector.getInstanceStartTimes().values()));
    	IDataUtil.put(collectionCur, FILE_KEY_INSTANCE_END_TIMES, ModelPerformanceData.toArray(PerformanceCollector.getInstanceEndTimes().values()));
    	IDataUtil.put(collectionCur, FILE_KEY_STEP_START_TIMES, StepPerformanceData.toArray(PerformanceCollector.getStepStartTimes().values()));
    	IDataUtil.put(collectionCur, FILE_KEY_STEP_END_TIMES, StepPerformanceData.toArray(PerformanceCollector.getStepEndTimes().values()));
    	IDataUtil.put(collectionCur, FILE_KEY_BIZ_LOGIC_START_TIMES, StepPerformanceData.toArray(PerformanceCollector.getBizLogicStartTimes().values()));
    	IDataUtil.put(collectionCur, FILE_KEY_BIZ_LOGIC_END_TIMES, StepPerformanceData.toArray(PerformanceCollector.getBizLogicEndTimes().values()));
    	IDataUtil.put(collectionCur, FILE_KEY_TRANSITION_START_TIMES, StepPerformanceData.toArray(PerformanceCollector.getTransitionStartTimes().values()));
    	IDataUtil.put(collectionCur, FILE_KEY_TRANSITION_END_TIMES, StepPerformanceData.toArray(PerformanceCollector.getTransitionEndTimes().values()));
    	IDataUtil.put(collectionCur, FILE_KEY_DATABASE_CONNECTION_TIMES, PerformanceData.toArray(PerformanceCollector.getDatabaseConnectionTimes()));
    	IDataUtil.put(collectionCur, FILE_KEY_DATABASE_EXECUTION_TIMES, DBPerformanceData.toArray(PerformanceCollector.getDatabaseExecutionTimes()));
    	collectionCur.destroy();
    	return collection;
    }
    
    /**
     * Merges one decoded export into memory: dates first, then environments, then each timing set
     * through the matching PerformanceCollector add method. A key missing from the file gives an
     * empty list or map, so partial files still import.
     */
    private static void importCollectionFromIData(IData collection) {
    	IDataCursor collectionCur = collection.getCursor();
    	setCollectionDates(collectionCur);
    	Object[] dbEnvArray = IDataUtil.getObjectArray(collectionCur, FILE_KEY_DATABASE_ENVIRONMENT);
    	if (dbEnvArray != null) {
	    	for (int i = 0; i < dbEnvArray.length; i++) {
	    		// Elements are cast directly, so an element of another type under this key throws
	    		// ClassCastException, which importXMLCollections does not catch.
	    		environment.addJDBCPool((DBEnvironment) dbEnvArray[i]);
	    	}
    	}
    	Object[] modelEnvArray = IDataUtil.getObjectArray(collectionCur, FILE_KEY_MODEL_ENVIRONMENT);
    	if (modelEnvArray != null) {
	    	for (int i = 0; i < modelEnvArray.length; i++) {
	    		environment.addModelEnv((ModelEnvironment) modelEnvArray[i]);
	    	}
    	}
    	PerformanceCollector.addInstanceCPUTimes(getCollectionDataAsList(collectionCur, FILE_KEY_INSTANCE_CPU_TIMES));
    	PerformanceCollector.addInstanceStartTimes(getCollectionData(collectionCur, FILE_KEY_INSTANCE_START_TIMES, false));
    	// Instance and step sets go in as maps keyed as getCollectionData builds them, while CPU
    	// and database sets go in as lists.
    	PerformanceCollector.addInstanceEndTimes(getCollectionData(collectionCur, FILE_KEY_INSTANCE_END_TIMES, false));
    	PerformanceCollector.addStepStartTimes(getCollectionData(collectionCur, FILE_KEY_STEP_START_TIMES, true));
    	PerformanceCollector.addStepEndTimes(getCollectionData(collectionCur, FILE_KEY_STEP_END_TIMES, true));
    	PerformanceCollector.addBizLogicStartTimes(getCollectionData(collectionCur, FILE_KEY_BIZ_LOGIC_START_TIMES, true));
    	PerformanceCollector.addBizLogicEndTimes(getCollectionData(collectionCur, FILE_KEY_BIZ_LOGIC_END_TIMES, true));
    	PerformanceCollector.addTransitionStartTimes(getCollectionData(collectionCur, FILE_KEY_TRANSITION_START_TIMES, true));
    	PerformanceCollector.addTransitionEndTimes(getCollectionData(collectionCur, FILE_KEY_TRANSITION_END_TIMES, true));
    	PerformanceCollector.addDatabaseConnectionTimes(getCollectionDataAsList(collectionCur, FILE_KEY_DATABASE_CONNECTION_TIMES));
    	PerformanceCollector.addDatabaseExecutionTimes(getCollectionDataAsList(collectionCur, FILE_KEY_DATABASE_EXECUTION_TIMES));
    	collectionCur.destroy();
    }
    
    private static void setCollectionDates( IDataCursor cursor ) {
    	Date tmpCollectionStart = (Date) IDataUtil.get(cursor, FILE_KEY_COLLECTION_START);
    	Date tmpCollectionEnd = (Date) IDataUtil.get(cursor, FILE_KEY_COLLECTION_END);
    	// Imported files can widen the collection window but never narrow it: the earliest start
    	// and the latest end across all merged collections are kept. A date the file lacks
    	// changes nothing, and a running collection keeps having no end.
    	if (tmpCollectionStart != null && (collectionStart == null || collectionStart.after(tmpCollectionStart))) {
    		collectionStart = tmpCollectionStart;
    	}
    	
    	if (tmpCollectionEnd != null && !PerformanceCollector.isPerfCollectionEnabled() && (collectionEnd == null || collectionEnd.before(tmpCollectionEnd))) {
    		collectionEnd = tmpCollectionEnd;
    	}
    }
    
    /**
     * Rebuilds a timing map from an exported array. Step-level entries are keyed
     * "pid:sid:sidIter", e.g. pid P1, step S3 and iteration 2 give "P1:S3:2"; instance entries are
     * keyed by pid alone. Within one array a later element with the same key replaces the earlier
     * one.
     */
    private static Map getCollectionData( IDataCursor cursor, String key, boolean hasSteps) {
    	Map collectionMap = new HashMap();
    	Object[] collectionArray = IDataUtil.getObjectArray(cursor, key);
    	if (collectionArray != null) {
    		for( int i = 0; i < collectionArray.length; i++ ) {
    			if (hasSteps) {
    				StepPerformanceData perfData = (StepPerformanceData) collectionArray[i];
        			collectionMap.put(perfData.getPid() + ":" + perfData.getSid() + ":" + perfData.getSidIter(), perfData); 
    			} else {
    				ModelPerformanceData perfData = (ModelPerformanceData) collectionArray[i];
        			collectionMap.put(perfData.getPid(), perfData); 
    			}
    			
    		}
    	}
    	return collectionMap;
    }
    
    /**
     * Copies the array into a LinkedList in file order; a missing key gives an empty list.
     */
    private static List getCollectionDataAsList( IDataCursor cursor, String key) {
    	List collectionList = new LinkedList();
    	Object[] collectionArray = IDataUtil.getObjectArray(cursor, key);
    	if (collectionArray != null) {
    		for( int i = 0; i < collectionArray.length; i++ ) {
    			collectionList.add(collectionArray[i]);
    		}
    	}
    	return collectionList;
    }
    
    // Works on clones so the collector's own data is left unchanged
    private static Map combineStartEndData(Map startTimes, Map endTimes) {
    	// Entries from both maps sharing a key are joined, the copy of the start entry taking the
    	// end entry's end time. An entry only in endTimes is copied as it is, and one only in
    	// startTimes keeps whatever end time its start entry held.
    	Map returnData = new HashMap();
    	Iterator iter = startTimes.entrySet().iterator();
    	while (iter.hasNext()) {
    		Map.Entry entry = (Map.Entry) iter.next();
    		ModelPerformanceData perfData = null;
    		try {
				perfData = (ModelPerformanceData) ((ModelPerformanceData) entry.getValue()).clone();
			} catch (CloneNotSupportedException e) {
			}
			if (perfData != null) {
	    		returnData.put(entry.getKey(), perfData);
			}
    	}
    	Iterator iter1 = endTimes.entrySet().iterator();
    	while (iter1.hasNext()) {
    		Map.Entry entry = (Map.Entry) iter1.next();
    		ModelPerformanceData perf = (ModelPerformanceData) returnData.get(entry.getKey());
    		if (perf != null) {
    			// Only the end time is taken from the end entry; every other field comes from the
    			// start entry.
    			perf.setEndTime(((ModelPerformanceData) entry.getValue()).getEndTime());
    		} else {
        		ModelPerformanceData perfData = null;
        		try {
    				perfData = (ModelPerformanceData) ((ModelPerformanceData) entry.getValue()).clone();
    			} catch (CloneNotSupportedException e) {
    			}
    			if (perfData != null) {
    	    		returnData.put(entry.getKey(), perfData);
    			}
    		}
    	}
    	return returnData;
    }

    /**
     * Aggregates joined entries. Without steps, all entries of one model fold into one
     * PerformanceResult; with steps, results are grouped per model and then per "sid:sidIter",
     * e.g. step S1 iteration 0 run by two instances of one model gives one result created from the
     * first and updated with the second. A missing start or end time is passed on as -1.
     */
    private static Map computeResults(Map perfData, boolean hasSteps) {
    	Map returnResults = new HashMap();
    	Iterator iter = perfData.values().iterator();
        while (iter.hasNext()) {
            ModelPerformanceData perf = (ModelPerformanceData) iter.next();
            long time = perf.computeTime();
            long startTime = (perf.getStartTime() != null) ? perf.getStartTime().getTime(): -1;
            long endTime = (perf.getEndTime() != null) ? perf.getEndTime().getTime() : -1;
            PerformanceResult perfResult = null;
            Map steps = null;
            if (hasSteps) {
            	steps = (Map) returnResults.get(perf.getModelIdentifier());
            	if (steps == null) {
            		steps = new HashMap();
            		returnResults.put(perf.getModelIdentifier(), steps);
            	}
                // The pid is left out of this key, unlike the import key, which is what lets
                // different instances of one step share a result.
                perfResult = (PerformanceResult) steps.get(((StepPerformanceData) perf).getSid() + ":" + ((StepPerformanceData) perf).getSidIter());
            } else {
                perfResult = (PerformanceResult) returnResults.get(perf.getModelIdentifier());
            }
            if (perfResult == null) {
                addNewPerfResult(hasSteps, returnResults, perf, time, startTime, endTime, steps);
            } else {
                perfResult.update(time, startTime, endTime);
            }
        }
        return returnResults;
    }

    /**
     * Creates the first PerformanceResult for an entry; steps is the model's step map, which
     * computeResults has already created whenever hasSteps is true.
     */
    private static void addNewPerfResult(boolean hasSteps, Map returnResults, ModelPerformanceData perf, long time, long startTime, long endTime, Map steps ) {
        if (hasSteps) {
            steps.put(((StepPerformanceData) perf).getSid() + ":" + ((StepPerformanceData) perf).getSidIter(), PerformanceResult.create(time, startTime, endTime));
        } else {
            returnResults.put(perf.getModelIdentifier(), PerformanceResult.create(time, startTime, endTime));
        }
    }
    
    /**
     * Sums computeTime per model over every CPU entry, e.g. 30 and 45 for one model give 75; the
     * keys of this map also decide which models' environments are gathered and exported.
     */
    private static Map computeInstanceCPUResultsByModel(Queue instanceCPUTimes) {
    	Map returnResults = new HashMap();
        Iterator iter = instanceCPUTimes.iterator();
        while (iter.hasNext()) {
        	ModelPerformanceData perfData = (ModelPerformanceData) iter.next();
            // Long is immutable, so each sum is stored as a new value rather than changed in
            // place.
            Long totalTime = (Long) returnResults.get(perfData.getModelIdentifier());
            if (totalTime == null) {
            	totalTime = Long.valueOf(perfData.computeTime());
            	returnResults.put(perfData.getModelIdentifier(), totalTime);
            } else {
            	totalTime = Long.valueOf(totalTime.longValue() + perfData.computeTime());
            	returnResults.put(perfData.getModelIdentifier(), totalTime);
            }
        }
        return returnResults;
    }
    
    /**
     * Holder for one analysis run, replaced whole by clearCollection; instance, CPU and model maps
     * are keyed by ModelIdentifier, the step-level maps map ModelIdentifier to maps keyed
     * "sid:sidIter", and dbResults is keyed by table.
     */
    static class Results {
        public ModelResult overallModelResult;
        public Map instancePerfResults;
        public Map stepPerfResults;
        public Map bizLogicPerfResults;
        public Map transitionPerfResults;
        public Map instanceCPUResults;
        public Map modelResults;
        public Map dbResults;
        /**
         * Reset to zero at the start of every database analysis so that repeated analyses do not
         * add up.
         */
        public long totalDBConnTime = 0;
        public long totalDBExecTime = 0;
    }
}
