/*
 * Holds one fragment of a process model: model identity, timeout and logging settings, transport
 * flags, and a map of its steps keyed by step id. setIData fills the fragment from a stored IData
 * record. It rebuilds the step map, gathers each step's boundary events into boundaryEvents, links
 * steps and events back to this fragment and notes user-task and case-task steps; getIData writes
 * a subset of the fields back. The index builders walk the steps to map inbound document keys to
 * step ids or inputs, shaping filters by usesJMS and usesEDA. Lookups that miss here fall back to
 * ModelIndexer, keyed by modelIdentifier, which setModelId and setModelVersion keep current.
 */
package com.wm.app.prt.model;

import com.wm.app.prt.ModelIndexer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.StringUtils;
import com.wm.util.coder.IDataCodable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Encoded and decoded through getIData and setIData; the two use the same key names and the same
 * string forms for flags and numbers.
 */
public class PRTFragmentDef implements IDataCodable {

	private static final String TRUE = "true";
	private static final String FALSE = "false";
	/**
	 * Used by setIData when a stored record has no "version" key; newly constructed fragments
	 * start at CURRENT_FRAGMENT_VERSION instead.
	 */
	private static final int DEFAULT_FRAGMENT_VERSION = 1;
	private static final int CURRENT_FRAGMENT_VERSION = 3;
    
    //
    // instance fields
    //
    
    private int version = CURRENT_FRAGMENT_VERSION;
    /**
     * Kept in step with modelIdentifier by setModelId, but not by setModelIdentifier.
     */
    private String modelId;
    /**
     * Starts at "1", so a first setModelId call builds the identifier with version "1" until
     * setModelVersion changes it.
     */
    private String modelVersion = "1";
    /**
     * Key passed to ModelIndexer when a lookup has to search the model's other fragments.
     */
    private ModelIdentifier modelIdentifier;
    public String fragmentId;
    public String triggerName;
    public String inputTriggerName;
    public String packageName;
    public String modelName;
    public String focalRole;
    /**
     * Null until addStep or setIData creates it; most readers check for null, but listStepIds
     * requires it to be set.
     */
    public Map steps;  // elements are instances of subclasses of BaseStep
    /**
     * Filled by setIData from each step's own boundary events, keyed by the event's step id;
     * findStep searches it after steps.
     */
    public Map boundaryEvents = new HashMap(); // elements are instances of BoundaryEvent
    public long timeoutMs;
    public long processTimeoutMs;
    public String processTimeoutExpression;
    private String processTimeoutBusiness;
    public String processTimeoutType;
    private String businessCalendarAlias;
    public PRTTransitionOutputDef timeout;
    public PRTTransitionOutputDef error;
    private PRTTransitionOutputDef cancel;
    public PRTUserPropertiesDef userProps;
    /**
     * May differ from cmSynch: setIData first copies the stored "synch" value here, then lets
     * "optimizeLocally" replace it.
     */
    public boolean synch;
    /**
     * The stored "synch" value as read, kept even when optimizeLocally overrides synch.
     */
    public boolean cmSynch;
    public int minimumLogLevel = 1;
    public boolean singleServer = false;
    public IData properties;
    public boolean volGlobalData = true;
    public boolean usesJMS = false;
    public boolean usesEDA = false;
    /**
     * Decides all three escalation predicates below; default false gives escalation with failed
     * steps counted as complete.
     */
    public boolean useVersion97EscalationPolicy = false;
    public IData partnerLinks;
    public boolean logpipe = true;
    public boolean volatileTracking = false;
    public int logLevel = 5;
    public int eventLoggingLevel = 0;
    public boolean volPTE = false;
    public boolean logTransitions = true;
    private String caseTypeName;

	public IData globalVariables = null;
	
    /**
     * Set only by setIData and never reset to false, so it reflects every step list read so far.
     */
    private boolean containsUserTaskSteps = false;//signals that we found a user task
    private boolean containsCaseUserTaskSteps = false;
    
    /**
     * The three predicates read the same flag: with it false, unhandled failures escalate and
     * failed-not-escalated counts as complete; with it true, both invert and such steps count as
     * running.
     */
    public boolean escalateUnhandledFailures() {
    	return !useVersion97EscalationPolicy; 
    }
    
    public boolean isFailedNotEscalatedConsideredRunning() {
       return useVersion97EscalationPolicy; 
    } 
    
    public boolean isFailedNotEscalatedConsideredComplete() {
	    return !useVersion97EscalationPolicy;    
    }

    public String getCaseTypeName() {
		return caseTypeName;
	}
	public void setCaseTypeName(String caseTypeName) {
		this.caseTypeName = caseTypeName;
	}

	/**
     * Get the doc index, itself a map which is indexed by docType:filter and the data
     * elements are the stepIds of the steps which have inputs listening for that
     * type of inbound document.
     */
    public Map getPublishedDocIndex() {
        // Stays null when steps is null, so callers get null rather than an empty map for a
        // fragment with no steps.
        Map idx = null;
        
        if (this.steps != null) {
            idx = new HashMap();
            // build index of all published doc inputs of the steps
            for (Iterator iter = this.steps.values().iterator(); iter.hasNext();) {
                BaseStep stepDef = (BaseStep) iter.next();
                for (Iterator iterator = stepDef.pubDocInputs.values().iterator(); iterator.hasNext();) {                    
                    PRTPublishedDocInputDef input =  (PRTPublishedDocInputDef) iterator.next();

                    //determine if it's a signal
                    boolean isSignal = (stepDef instanceof StartSignalEvent) || (stepDef instanceof IntermediateCatchSignalEvent);
                    // The key uses the filter built by createFilter, not the raw one. For example,
                    // with both transport flags false, a non-signal input of type "x:Doc" with no
                    // filter gets the key "x:Doc:".
                    String filter = createFilter(input.docType,input.filter,isSignal);                 
                                        
                    List steps = (List) idx.get(input.docType + ":" + filter);
                    if (steps == null) {
                        steps = new ArrayList();
                        idx.put(input.docType + ":" + filter, steps);
                    }
                    // do not add dupes
                    if (!steps.contains(stepDef.stepId)) {
                        steps.add(stepDef.stepId);
                    }
                }
                //boundary steps
                for(Iterator iterator = stepDef.pubDocBoundaryInputs.values().iterator(); iterator.hasNext(); ) {
                	BoundaryEvent boundaryEvent = (BoundaryEvent)iterator.next();
                	// Only message-catching boundary events have a document type and filter to
                	// index; others are skipped.
                	if (!(boundaryEvent instanceof IMessageCatch)) {
                	    continue;
                	 }
                    String docType = ((IMessageCatch)boundaryEvent).getDocType();
                    String docFilter = ((IMessageCatch)boundaryEvent).getFilter();
                    
                    boolean isSignal = boundaryEvent instanceof BoundarySignalEvent;                  
                    String filter = createFilter(docType, docFilter, isSignal);               
                                                         
                    List steps = (List) idx.get(docType + ":" + filter);
                    if (steps == null) {
                        steps = new ArrayList();
                        idx.put(docType + ":" + filter, steps);
                    }
                    // do not add dupes
                    if (!steps.contains(boundaryEvent.getStepId())) {
                        // The boundary event's own step id goes in the list, not the id of the
                        // step it is attached to.
                        steps.add(boundaryEvent.getStepId());
                    }                   
                }
            }
        }
        return idx;
    }
    
    /**
     * Builds the filter part of an index key from the transport mode. With EDA it is always empty.
     * With JMS, a document-type match is prefixed to the input filter, for example type "p:Order"
     * with filter "%x% = 1" gives "%properties/documentType% = \"p:Order\" && %x% = 1". Otherwise
     * signals get a DocType match and non-signals keep the raw filter, or "" if it is null.
     */
    private String createFilter(String docType, String docFilter,boolean isSignal){
    	 String filter = docFilter==null ? "" : docFilter;
    	 
     	// EDA is tested first, so a fragment with both usesEDA and usesJMS set is indexed with
     	// empty filters.
     	if (usesEDA) {
     	    filter ="" ;
         } else if (usesJMS) {
             // Signals over JMS arrive as one shared dispatch document type, so the real type is
             // matched against the DocType field in the body.
             if(isSignal){
             	//this is a signal event
                 filter = "%properties/documentType% = \"wm.prt.dispatch:Signal\"" + " && " + "%body/data/DocType% L_EQUALS \"" + docType + "\"";
                 if (StringUtils.neitherNullNorEmpty(docFilter)) {
                     filter += " && " + docFilter;
                 }
             }else{
             	//we're using JMS include the doc type
             	filter = "%properties/documentType% = \"" + docType + "\"";
             	 if (StringUtils.neitherNullNorEmpty(docFilter)) {
                      filter += " && " + docFilter;
                  }
             }
         } else {
        	if (isSignal) { 	//Signal using IS topic
              	if (StringUtils.neitherNullNorEmpty(docFilter)) {
                    filter = "%DocType% L_EQUALS \"" + docType + "\"" + " && " + docFilter;
        		}else{
        			filter = "%DocType% L_EQUALS \"" + docType + "\"";
        		}
        	 }
         }
     	return filter;
    }
    
    /**
     * return a map containing all eform inputs (instances of PRTEFormInputDef) 
     * indexed by repoCFG.
     */
    public Map getEFormIndex() {
        // Maps each repoCFG to one eform input and sets that input's signal flag. Traced both
        // ways, the stored entry ends up flagged true whenever any StartSignalEvent uses that
        // repoCFG. A signal step sets its input true and replaces the entry. A later non-signal
        // input copies the true flag from the entry it replaces. The input objects themselves are
        // changed, not copies.
        Map idx = null;
        if (steps != null) {
            idx = new HashMap();
            // build index of all eform inputs of the steps
            for (Iterator iter = steps.values().iterator(); iter.hasNext(); ) {
                BaseStep stepDef = (BaseStep) iter.next();
                for (Iterator iterator = stepDef.pubDocInputs.values().iterator(); iterator.hasNext();) {                    
                		PRTPublishedDocInputDef input =  (PRTPublishedDocInputDef) iterator.next();
	            		if (input instanceof PRTEFormInputDef) {
	            			PRTEFormInputDef eForm = (PRTEFormInputDef) input;
	            			String repoCFG = eForm.getRepoCFG();

	            			// A start-signal step marks its input as a signal whatever was indexed
	            			// before.
	            			if (stepDef instanceof StartSignalEvent) {
	            				eForm.setIsSignal(true);
	            			}
	            			//handle a signal and non-signal triggers on same eform
	            			else if (idx.containsKey(repoCFG)) {
	            				PRTEFormInputDef oldEForm = (PRTEFormInputDef) idx.get(repoCFG);
	            				// Carries the earlier entry's signal flag onto this input, which
	            				// then replaces it at the next step.
	            				if (oldEForm.isSignal) {
	            					eForm.setIsSignal(true);
	            				}
	            				else {
	            				eForm.setIsSignal(false);
	            				}
	            			}
	            			else {
	            				eForm.setIsSignal(false);	
	            			}
	            			// The last input visited for a repoCFG is the one kept, so the result
	            			// depends on the steps map's iteration order.
	            			idx.put(repoCFG, eForm);
	            		}
	            	}
            	}
            }  
        return idx;
    }
    
    
    /**
     * Returns the id of the first StartNoneEvent met in the map's iteration order, or null if
     * there is none or steps is null; boundaryEvents is not searched.
     */
    public String getStartNoneEventId() {
    	 if (this.steps != null) {
             for (Iterator iter = this.steps.values().iterator(); iter.hasNext();) {
                 BaseStep stepDef = (BaseStep) iter.next();
                 if(stepDef instanceof StartNoneEvent) {
                	 return stepDef.getStepId();
                 }
             }
    	 }
          return null;
    }
    
    public long getProcessTimeoutMs() {
        return processTimeoutMs;
    }

    public void setProcessTimeoutMs(long processTimeoutMs) {
        this.processTimeoutMs = processTimeoutMs;
    }
    
    
    public String getProcessTimeoutExpr() {
        return processTimeoutExpression;
    }

    public void setProcessTimeoutExpr(String processTimeoutExpression) {
        this.processTimeoutExpression = processTimeoutExpression;
    }
    
    public String getProcessTimeoutBusiness() {
        return processTimeoutBusiness;
    }

    public void setProcessTimeoutBusiness(String processTimeoutBusiness) {
        this.processTimeoutBusiness = processTimeoutBusiness;
    }
    
    public String getProcessTimeoutType() {
        return processTimeoutType;
    }
    
    public void setProcessTimeoutType(String timeoutType) {
        processTimeoutType = timeoutType;
    }
    
    /**
     * add property name->PropertyAlias mapping
     */
    public void addProperty(PropertyAlias prop) {
        if (properties == null) {
            properties = IDataFactory.create();
        }
        IDataCursor propertiesCursor = properties.getCursor();
        IDataUtil.put(propertiesCursor, prop.name, prop);
        // The cursor is released once the single put is done.
        propertiesCursor.destroy();
    }

    /**
     * add partnerlink name->PartnerLink mapping
     */
    public void addParnerLink(PartnerLink link) {
        if (partnerLinks == null) {
            partnerLinks = IDataFactory.create();
        }
        IDataCursor partnerLinksCursor = partnerLinks.getCursor();
        IDataUtil.put(partnerLinksCursor, link.name, link);
        partnerLinksCursor.destroy();
    }
    
    
    /**
     * Get the doc index, itself a map which is indexed by docType:filter and the data
     * elements are {stepId, filter} pairs of the steps which have inputs listening for that
     * type of inbound document.
     */
    public Map getBizDocIndex() {
        // Unlike getPublishedDocIndex, each key holds a single {stepId, filter} pair, so a later
        // step with the same type and filter overwrites an earlier one. The key turns a null
        // filter into "", while the pair keeps the raw value: type "T" with no filter gives key
        // "T:" and pair {stepId, null}. Returns null when steps is null.
        Map idx = null;
        if (this.steps != null) {
            idx = new HashMap();
            // build index of all bizdoc inputs of the steps
            for (Iterator iter = this.steps.values().iterator(); iter.hasNext();) {
                BaseStep stepDef = (BaseStep) iter.next();
                for (Iterator iterator = stepDef.bizDocInputs.values().iterator(); iterator.hasNext();) {
                    PRTBizDocInputDef input = (PRTBizDocInputDef) iterator.next();
                    String filter = input.filter==null ? "" : input.filter;
                    idx.put(input.docType + ":" + filter, new String[] { stepDef.stepId, input.filter });
                }
            }
        }
        return idx;
    }    
    
    /**
     * Lists step ids first and then boundary-event ids; an id present in both maps appears twice.
     * steps must be non-null here or the first loop fails.
     */
    public List<String> listStepIds() {
    	List<String> sids = new ArrayList<String>();
    	for (Iterator iter = this.steps.entrySet().iterator(); iter.hasNext(); ) {
    		Map.Entry entry = (Map.Entry) iter.next();
    		sids.add((String)entry.getKey());
    	}
    	//add boundary event steps as well
    	for (Iterator iter = this.boundaryEvents.entrySet().iterator(); iter.hasNext(); ) {
    		Map.Entry entry = (Map.Entry) iter.next();
    		sids.add((String)entry.getKey());
    	}
    	return sids;
    }
    
    /**
     * With a step map this returns its live values view, which reflects later addStep calls.
     * Without one it returns a new empty set that is not linked to the fragment.
     */
    public Collection getSteps() {
        Collection stepSet = null;
        if (steps != null) {
            stepSet = steps.values();
        }
        if (stepSet == null) {
            stepSet = new HashSet();
        }
        return stepSet;
    }

    /**
     * A step with an id already present replaces the old one. Unlike setIData, this does not link
     * the step to this fragment, register its boundary events or update the task flags.
     */
    public void addStep(BaseStep stepDef) {
        if (steps == null) {
            steps = new HashMap();
        }
        steps.put(stepDef.stepId, stepDef);
    }
    
    /**
     * Attempt to get the step from the current fragment.  If null, then attempt
     * to resolve by searching through the other fragments of the model.
     */
    public BaseStep getStep(String sid) {
        BaseStep stepDef = findStep(sid);
        if (stepDef == null) {
            // not defined in this fragment
            stepDef = ModelIndexer.findStepFromFrags(this.modelIdentifier, sid, this.fragmentId);
        }
        return stepDef;
    }
        
    public BaseStep findStep(String sid) {
        BaseStep stepDef = null;
        // A null id returns null at once, before either map is read.
        if(sid == null) return null;
        
        if (steps != null) {
            stepDef = (BaseStep) steps.get(sid);            
        }
        
        if(stepDef == null) {
        	// Boundary events are searched even when steps is null, since that map is created with
        	// the object.
        	stepDef = (BaseStep) boundaryEvents.get(sid);
        }
        return stepDef;
    }
    
    //
    // getters and setters
    //
    
    /**
     * Get the ID of the model for this fragment.
     * @return the ID of the model for this fragment
     */
    public String getModelId() {
        return modelId;
    }
    
    /**
     * Set the ID of the model for this fragment.
     * @param modelId the ID of the model for this fragment
     */
    public void setModelId(String modelId) {
        // In setIData the model id is read before the version, so the identifier is first built
        // with the default version "1" and then updated by setModelVersion.
        this.modelId = modelId;
  
        if(this.modelIdentifier == null) {
            this.modelIdentifier = new ModelIdentifier(modelId, modelVersion);
        }     
        else {
            this.modelIdentifier.setModelId(modelId);
        }
    }
    
    /**
     * Get the name of the model for this fragment.
     * @return the name of the model for this fragment
     */
    public String getModelName() {
        return modelName;
    }
    
    /**
     * Set the name of the model for this fragment.
     * @param modelName the name of the model for this fragment
     */
    public void setModelName(String modelName) {
        this.modelName = modelName;
    }
    
    /**
     * Get the version of the model to which this model fragment
     * belongs.
     * 
     * @return the version
     */
    public String getModelVersion() {
    	return modelVersion;
    }

    /**
     * Set the version of the model to which this model fragment
     * belongs, and update the model identifier accordingly.
     * 
     * @param version
     */
    public void setModelVersion(String version) {
    	this.modelVersion = version;

		// If the version is set before any model id, the identifier is created with a null model
		// id until setModelId fills it in.
		if (this.modelIdentifier == null) {
			this.modelIdentifier = new ModelIdentifier(modelId, modelVersion);
		} else {
			this.modelIdentifier.setModelVersion(version);
		}

    }

    /**
     * Return the identifier of the model this fragment belongs to.
     *  
     * @return the modelIdentifier
     */
    public ModelIdentifier getModelIdentifier() {
    	return this.modelIdentifier;
    }

    /**
     * Set the identifier of the model this fragment belongs to.
     * 
     * @param modelIdentifier
     */
    public void setModelIdentifier(ModelIdentifier modelIdentifier) {
    	// Only the identifier object is replaced; the separate modelId and modelVersion fields
    	// keep their old values, so getModelId and getModelVersion may no longer match it.
    	this.modelIdentifier = modelIdentifier;
    }

    
    public String getInputTriggerName() {
        return inputTriggerName;
    }

    public void setInputTriggerName(String inputTriggerName) {
        this.inputTriggerName = inputTriggerName;
    }

    /**
     * @return the businessCalendarAlias
     */
    public String getBusinessCalendarAlias() {
        return businessCalendarAlias;
    }

    /**
     * @param businessCalendarAlias the businessCalendarAlias to set
     */
    public void setBusinessCalendarAlias(String businessCalendarAlias) {
        this.businessCalendarAlias = businessCalendarAlias;
    }

    /**
     * @return the version
     */
    public int getVersion() {
        return version;
    }
    
    /**
     * @return the cancel
     */
    public PRTTransitionOutputDef getCancel() {
        return cancel;
    }
    
    /**
     * @param cancel the cancel to set
     */
    public void setCancel(PRTTransitionOutputDef cancel) {
        this.cancel = cancel;
    }
    
    /**
     * Represent as readable string.
     */
    public String toString() {
        // Builds a complete IData encoding on every call, including all steps.
        return getIData().toString();
    }
    
    /**
     * Get as IData
     */
    public IData getIData() {
        // Flags are written as "true"/"false" strings and numbers as decimal strings, the forms
        // setIData parses. The version goes in as an Integer, which setIData casts back. The
        // "synch" key receives the effective synch value, not cmSynch. Keys such as logpipe, nodb,
        // logLevel, eventLoggingLevel, volPTE, logTransitions, optimizeLocally and caseTypeName
        // are not written here.
        IData data = IDataFactory.create();
        IDataCursor dataCursor = data.getCursor();
        
        dataCursor.insertAfter("version", getVersion());
        dataCursor.insertAfter("modelId", getModelId());
        dataCursor.insertAfter("modelVersion", getModelVersion());
        dataCursor.insertAfter("modelName", modelName);       
        dataCursor.insertAfter("packageName", packageName);        
        dataCursor.insertAfter("fragmentId", fragmentId);
        dataCursor.insertAfter("focalRole", focalRole);
        dataCursor.insertAfter("triggerName", triggerName);
        dataCursor.insertAfter("inputTriggerName", getInputTriggerName());
        dataCursor.insertAfter("synch", synch?TRUE:FALSE);
        dataCursor.insertAfter("minimumLogLevel", Integer.toString(minimumLogLevel));
        dataCursor.insertAfter("volGlobalData", volGlobalData?TRUE:FALSE);
        dataCursor.insertAfter("usesJMS", usesJMS?TRUE:FALSE);
        dataCursor.insertAfter("usesEDA", usesEDA?TRUE:FALSE);
        dataCursor.insertAfter("useVersion97EscalationPolicy", useVersion97EscalationPolicy?TRUE:FALSE);
        dataCursor.insertAfter("singleServer", singleServer?TRUE:FALSE);
        dataCursor.insertAfter("timeoutMs", Long.toString(timeoutMs));
        dataCursor.insertAfter("timeout", timeout);
        dataCursor.insertAfter("processTimeoutMs", Long.toString(this.getProcessTimeoutMs()));
        dataCursor.insertAfter("processTimeoutExpr", this.getProcessTimeoutExpr());
        dataCursor.insertAfter("processTimeoutBusiness", this.getProcessTimeoutBusiness());
        dataCursor.insertAfter("processTimeoutType",this.getProcessTimeoutType());
        dataCursor.insertAfter("error", error);
        dataCursor.insertAfter("cancel", getCancel());
        dataCursor.insertAfter("userProps", userProps);
        dataCursor.insertAfter("partnerLinks", partnerLinks);
        dataCursor.insertAfter("properties", properties);
        dataCursor.insertAfter("globalVariables", globalVariables);
        dataCursor.insertAfter("businessCalendarAlias", this.getBusinessCalendarAlias());
        
        if (steps != null) {
            // Steps are written as one array built from the map values; boundary events are not
            // written separately, because setIData rebuilds them from each step's
            // getBoundaryEvents.
            IDataCodable[] stepsData = new IDataCodable[steps.size()];
            steps.values().toArray(stepsData);
            dataCursor.insertAfter("steps", stepsData);
        }
        dataCursor.destroy();
        return data;
    }

    /**
     * Set from IData
     */
    public void setIData(IData data) {
        // Every key is optional, and a missing key leaves the current field value unchanged,
        // except "version", which falls back to 1. Stored flags and numbers must be Strings and
        // version an Integer, or the casts fail. Flags use Boolean.parseBoolean, so any text other
        // than a case-insensitive "true" reads as false.
        IDataCursor dataCursor = data.getCursor();

        if(dataCursor.first("version")) {
            version = ((Integer)dataCursor.getValue()).intValue();
        }
        else {
            // no version stored - use the default
            version = DEFAULT_FRAGMENT_VERSION;
        }
        
        if(dataCursor.first("modelId")) {
            setModelId((String)dataCursor.getValue());
        }
        
        // Must follow modelId so that the identifier already exists and only its version is
        // updated.
        if(dataCursor.first("modelVersion")) {
            setModelVersion((String)dataCursor.getValue());
        }
        
        if(dataCursor.first("modelName")) {
            modelName = (String)dataCursor.getValue();
        }
        
        if(dataCursor.first("packageName")) {
            packageName = (String)dataCursor.getValue();
        }

        if(dataCursor.first("fragmentId")) {
            fragmentId = (String)dataCursor.getValue();
        }

        if (dataCursor.first("focalRole")) {
            focalRole = (String)dataCursor.getValue();
        }
        if (dataCursor.first("triggerName")) {
            triggerName = (String)dataCursor.getValue();
        }

        if (dataCursor.first("inputTriggerName")) {
            setInputTriggerName((String)dataCursor.getValue());
        }

        if (dataCursor.first("synch")) {
            cmSynch = Boolean.parseBoolean((String) dataCursor.getValue());
            synch = cmSynch; // start with the CM setting; optimizeLocally may override it
        }
        // Read after "synch" so it overrides it: stored synch "true" with optimizeLocally "false"
        // gives cmSynch true and synch false.
        if (dataCursor.first("optimizeLocally")) {  // optimize synch locally
            synch = Boolean.parseBoolean((String) dataCursor.getValue());
        }
        if (dataCursor.first("logpipe")) {
            logpipe = Boolean.parseBoolean((String) dataCursor.getValue());
        }
        // The stored key "nodb" feeds volatileTracking.
        if (dataCursor.first("nodb")) {
            volatileTracking = Boolean.parseBoolean((String)dataCursor.getValue());
        }
        if (dataCursor.first("logLevel")) {
            // Integer.parseInt throws on a non-numeric stored value, which ends decoding part way
            // with earlier fields already set.
            logLevel = Integer.parseInt((String) dataCursor.getValue());
        }
        if (dataCursor.first("eventLoggingLevel")) {
            eventLoggingLevel = Integer.parseInt((String) dataCursor.getValue());
        }
        if (dataCursor.first("minimumLogLevel")) {
            minimumLogLevel = Integer.parseInt((String) dataCursor.getValue());
        }
        if (dataCursor.first("volPTE")) {
            volPTE = Boolean.parseBoolean((String) dataCursor.getValue());
        }
        if (dataCursor.first("logTransitions")) {
            logTransitions = Boolean.parseBoolean((String) dataCursor.getValue());
        }
        if (dataCursor.first("singleServer")) {
            singleServer = Boolean.parseBoolean((String)dataCursor.getValue());
        }
        if (dataCursor.first("usesJMS")) {
            usesJMS = Boolean.parseBoolean((String)dataCursor.getValue());
        }
        if (dataCursor.first("usesEDA")) {
            usesEDA = Boolean.parseBoolean((String)dataCursor.getValue());
        }
        if (dataCursor.first("useVersion97EscalationPolicy")) {
            useVersion97EscalationPolicy = Boolean.parseBoolean((String)dataCursor.getValue());
        }
        if (dataCursor.first("volGlobalData")) {
            volGlobalData = Boolean.parseBoolean((String)dataCursor.getValue());
        }
        if(dataCursor.first("timeoutMs")) {
            timeoutMs = Long.parseLong((String)dataCursor.getValue());
        }
        if(dataCursor.first("timeout")) {
            timeout = (PRTTransitionOutputDef)dataCursor.getValue();
        }
        if(dataCursor.first("processTimeoutMs")) {
             this.setProcessTimeoutMs(Long.parseLong((String)dataCursor.getValue()));
        }
        if(dataCursor.first("processTimeoutExpr")) {
             this.setProcessTimeoutExpr((String)dataCursor.getValue());
        }
        if(dataCursor.first("processTimeoutBusiness")) {
             this.setProcessTimeoutBusiness((String)dataCursor.getValue());
        }
        if(dataCursor.first("processTimeoutType")) {
             this.setProcessTimeoutType((String)dataCursor.getValue());
        }
        if(dataCursor.first("error")) {
            error = (PRTTransitionOutputDef)dataCursor.getValue();
        }
        if(dataCursor.first("cancel")) {
            this.setCancel((PRTTransitionOutputDef)dataCursor.getValue());
        }
        if(dataCursor.first("userProps")) {
            userProps = (PRTUserPropertiesDef)dataCursor.getValue();
        }
        if(dataCursor.first("partnerLinks")) {
            partnerLinks = (IData)dataCursor.getValue();
        }
        if(dataCursor.first("properties")) {
            properties = (IData)dataCursor.getValue();
        }
        if(dataCursor.first("globalVariables")) {
            globalVariables = (IData)dataCursor.getValue();
        }
        if(dataCursor.first("businessCalendarAlias")) {
            this.setBusinessCalendarAlias((String)dataCursor.getValue());
        }
        if(dataCursor.first("steps")) {
            Object[] ary = (Object[])dataCursor.getValue();
            // Any previous step map is replaced, but boundaryEvents is only added to and never
            // cleared here.
            steps = new HashMap();
            for (int i = 0; i < ary.length; i++) {
            	BaseStep stepDef = (BaseStep)ary[i];
            	steps.put(stepDef.stepId, stepDef);
            	List<BoundaryEvent> stepBoundaryEvents = stepDef.getBoundaryEvents();
            	if(stepBoundaryEvents != null) {
	            	for(BoundaryEvent boundaryEvent : stepBoundaryEvents) {
	            		// Each boundary event is linked to this fragment and indexed by its own
	            		// step id so findStep can reach it directly.
	            		boundaryEvent.setFrag(this);
	            		boundaryEvents.put(boundaryEvent.getStepId(), boundaryEvent);
	            	}
            	}
            	stepDef.setFrag(this); //give access to fragment
                
                // Pre-TDE and post-TDE steps count as user tasks for these checks, as UserTask
                // steps do.
                if ((stepDef instanceof UserTask) || (stepDef instanceof PRTPreTDEStep) || (stepDef instanceof PRTPostTDEStep)){
                	containsUserTaskSteps = true;
                }
                
                if ((stepDef instanceof CaseUserTask)){
                	containsCaseUserTaskSteps = true;
                }
                
            }
        }
        dataCursor.destroy();
    }

    /**
     * Answers for the whole model: it uses this fragment's flag first, then asks ModelIndexer for
     * every fragment of modelIdentifier, this one included, and returns true at the first fragment
     * whose flag is set. Those flags are only set by setIData, so fragments built through addStep
     * count as having no tasks.
     */
    public boolean hasUserTaskSteps(){
    	
    	boolean hasTasks = containsUserTaskSteps;
    	if(!hasTasks){
    		String[] fragIds = ModelIndexer.fragIdsForModel(modelIdentifier);  
    		for(String fid : fragIds){
    			PRTFragmentDef frag = ModelIndexer.getFragment(modelIdentifier, fid);
    			hasTasks = frag.containsTask();
    			if(hasTasks){
    				return true;
    			}
    		}
    	}
    	return hasTasks;
    }
    
    /**
     * Same model-wide search as hasUserTaskSteps, using the case-task flags.
     */
    public boolean hasCaseUserTaskSteps(){
    	boolean hasCases = containsCaseUserTaskSteps;
    	if(!hasCases){
    		String[] fragIds = ModelIndexer.fragIdsForModel(modelIdentifier);  
    		for(String fid : fragIds){
    			PRTFragmentDef frag = ModelIndexer.getFragment(modelIdentifier, fid);
    			hasCases = frag.containsCase();
    			if(hasCases){
    				return true;
    			}
    		}
    	}
    	return hasCases;
    }
    
    /**
     * Returns null only when no fragment of the model has case tasks. Otherwise it lists case ids
     * from this fragment's steps alone, so a fragment whose case tasks all live in other fragments
     * gets an empty array.
     */
    public String[] getCaseTypes() {
    	if(!hasCaseUserTaskSteps()){
    		return null;
    	}
    	ArrayList<String> caseTypes = new ArrayList<String>();
    	if (steps != null) {
            for (Iterator iter = steps.values().iterator(); iter.hasNext();) {
                final BaseStep stepDef = (BaseStep) iter.next();
                if(stepDef instanceof CaseUserTask){
                	caseTypes.add(((CaseUserTask) stepDef).getCaseId());
                }
            }
    	}
    	return caseTypes.toArray(new String[caseTypes.size()]);
    }
    
    
    /**
     * Answers for this fragment only, with no search of other fragments.
     */
    public boolean containsTask(){
    	return containsUserTaskSteps;
    }
    public boolean containsCase(){
    	return containsCaseUserTaskSteps;
    }
    
    public boolean hasProcessTimeout() {
    	// Either a positive millisecond timeout or a non-empty business timeout counts;
    	// processTimeoutExpression is not checked. With 0 ms and a null business value the result
    	// is false.
    	return (this.getProcessTimeoutMs() > 0 || ModelUtils.neitherNullNorEmpty(this.getProcessTimeoutBusiness())); 
    }
}
