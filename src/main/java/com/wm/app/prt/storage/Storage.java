package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.prt.FragmentIdentifier;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.UserTask;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.storage.cache.AuditUtil;
import com.wm.app.prt.storage.cache.BaseCache;
import com.wm.app.prt.storage.cache.FailedProcessAuditCache;
import com.wm.app.prt.storage.cache.ProcessAuditCache;
import com.wm.app.prt.storage.cache.StepLatchCache;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.StringUtils;

import java.sql.Connection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * API for cached storage operations.
 */
public final class Storage {
  /**
   * Flag that indicates if the cluster is configured
   */
  public static boolean isInCluster = false;
  
  /**
   * Flag that indicates whether to log process at rest audit
   */
  public static boolean isAuditLogProcessAtRest = false;
  
  /**
   * Map of versioned models to indicate whether enabled or disabled.
   */
  private static ConcurrentMap modelEnable = new ConcurrentHashMap();

  /**
   * Map of versioned models to the quality of service metadata for those models.
   */
  private static ConcurrentMap modelQoS = new ConcurrentHashMap();

  /**
   * Map of versioned models to indicate whether a process tracking is enabled
   * for them.
   */
  private static ConcurrentMap modelTrackingEnable =
      new ConcurrentHashMap();

  /**
   * Map of models ids (not versioned) to indicate whether instance logging is enabled
   * for any versions of them.
   */
  private static ConcurrentMap modelInstanceLoggingEnable =
      new ConcurrentHashMap();

  /**
   * Map of stepIds for a process to their respective locks
   */
  protected static ConcurrentMap pidsidlocktable = new ConcurrentHashMap();

  /**
   * Map of processIds to stepIds
   */
  protected static ConcurrentMap activityRunning = new ConcurrentHashMap();

  /**
   * Private default c'tor.
   */
  private Storage() {}


  /**
   * Initialize the storage service.
   */
  public static void init(Properties prop) {
	  String str = null; 
	  if(ClusterManager.isConfigForCluster()) {
		  isInCluster = true;
	  }else {
		  str = prop.getProperty("watt.prt.externalcluster");
		  if("true".equalsIgnoreCase(str)) {
			  isInCluster = true;
		  }
	  }
	  str = prop.getProperty("watt.prt.auditLogProcessAtRest");
	  if (Boolean.TRUE.toString().equalsIgnoreCase(str)) {
		  isAuditLogProcessAtRest = true;
	  }
    BaseCache.init();
    StepLatchCache.init();
    ProcessAuditCache.init();
    FailedProcessAuditCache.init();
    StorageLock.init(prop);
    StorageProcLock.releaseAll();
    StorageStepLock.releaseAll();
    StorageCleaner.init(prop);
  }

  /**
   * acquire a lock using stepId and pid
   */
  public static void setStepLocked(String pid, String sid) {
	  // Returns only when both ids are null; a null pid with a non-null sid reaches the map
	  // lookup, and ConcurrentHashMap rejects null keys.
	  if(null == pid && null == sid)
		  return;
	  if(isInCluster) {
		  try {
			  MessageLogger.logExecution(pid, 5, PRTMessageConstants.ST_LOCK_TRY, pid, sid);
			  // Cluster key is pid + "||" + sid + "lock", e.g. "P1:1||S3lock"; setStepUnlocked
			  // must build exactly the same string.
			  StorageStepLock.acquire(pid + "||" + sid + "lock");
			  MessageLogger.logExecution(pid, 5, PRTMessageConstants.ST_LOCK_SUCCESS, pid, sid);
		  } catch (Exception ex) {
			  MessageLogger.logExecution(pid, 5, PRTMessageConstants.ST_LOCK_FAIL, pid, sid);
			  // Without the lock the step must not run.
			  throw new ISRuntimeException(ex);
        }		
	  }
	  else {
		  // Per-pid map is created lazily; putIfAbsent resolves the race where two threads create
		  // maps at once, and the loser adopts the winner's map so both lock the same object.
		  ConcurrentMap steps = (ConcurrentMap) pidsidlocktable.get(pid);
		  if (steps == null) {
			  steps = new ConcurrentHashMap();
			  ConcurrentMap ret =
				  (ConcurrentMap) pidsidlocktable.putIfAbsent(pid, steps);
			  if (ret != null) {
				  steps = ret;
			  }
		  }
		  Lock stepLock = (Lock) steps.get(sid);
		  if (stepLock == null) {
			  // The default is an unfair lock.  We could swap in a fair
			  // lock here if FIFO is necessary behavior.
			  stepLock = new ReentrantLock();
			  // Same putIfAbsent pattern per step: every thread must end up with the one shared
			  // lock instance or mutual exclusion is lost.
			  Lock ret = (Lock) steps.putIfAbsent(sid, stepLock);
			  if (ret != null) {
				  stepLock = ret;
			  }
		  }
		  // Blocks until the lock is free; the same thread may lock again because ReentrantLock
		  // counts holds, and each hold needs its own unlock.
		  stepLock.lock();
	  }
  }

  /**
   * release the lock for the stepId
   */
  public static void setStepUnlocked(String pid, String sid) {
	  if(isInCluster) {
		  // Releases whatever the key names; no check is made here that this caller acquired it.
		  StorageStepLock.release(pid + "||" + sid + "lock");
      }else {
    	  ConcurrentMap steps = (ConcurrentMap) pidsidlocktable.get(pid);
    	  if (steps != null) {
			  ReentrantLock stepLock = (ReentrantLock) steps.get(sid);
    		  if (stepLock != null) {
    			  try {
    				  // Unlocks one hold only; with reentrant holds the lock stays held until the
    				  // count reaches zero.
    				  stepLock.unlock();
    			  }
    			  catch (IllegalMonitorStateException ex) {
    				  // The lock is not held by this thread; ignore
    			  }
    		  }
    	  }
      }
  }

  /**
   * acquire lock on step using processId and stepID
   * 
   * @throws ISRuntimeException 
   */
  public static void setActivityRunning(String pid, BaseStep sdef) throws ISRuntimeException {
	  if(null == pid || null == sdef) {
		  return;
	  }
	  
	  // Already running means the lock is held, either here or in the cluster store, so a second
	  // acquire is skipped; the check and the acquire below are separate steps and not atomic.
	  if (isActivityRunning(pid, sdef)) {
		  return;
	  }
	  
	  String sid = sdef.getLogSid();
	  // User tasks always use the shared StorageStepLock store even without a cluster, so their
	  // running flag is visible beyond this JVM's activityRunning map.
	  if(isInCluster || (sdef instanceof UserTask)) {
		  try {
			  // The "||Running" suffix keeps this key apart from the "lock" key used by
			  // setStepLocked for the same pid and sid; a ProcessException here is swallowed and
			  // the step proceeds without the flag.
			  StorageStepLock.acquire(pid + "||" + sid + "||" + "Running"); 
		  }catch(ProcessException ex) {
			  
		  }
	  }else {
		  ConcurrentMap steps = (ConcurrentMap) activityRunning.get(pid);
		  if (steps == null) {
			  steps = new ConcurrentHashMap();
			  ConcurrentMap ret = (ConcurrentMap) activityRunning.putIfAbsent(pid, steps);
			  if (ret != null) {
				  steps = ret;
			  }
		  }
		  Lock stepLock = (Lock) steps.get(sid);
		  if (stepLock == null) {
			  // The default is an unfair lock.  We could swap in a fair
			  // lock here if FIFO is necessary behavior.
			  stepLock = new ReentrantLock();
			  Lock ret = (Lock) steps.putIfAbsent(sid, stepLock);
			  if (ret != null) {
				  stepLock = ret;
			  }
		  }
		  // tryLock result is ignored: if another thread holds the step's lock this call returns
		  // without holding it, and isActivityRunning still reports true because isLocked() checks
		  // any holder.
		  stepLock.tryLock();
	  }
  }

  /**
   * check to see if a step is running for a processId using lock on stepId
   * 
   * @return boolean
   */
  public static boolean isActivityRunning(String pid, BaseStep sdef) {
	  String sid = sdef.getLogSid();
	  if(isInCluster || (sdef instanceof UserTask)) {
		  return StorageStepLock.isLocked(pid + "||" + sid + "||" + "Running");
	  }else {
		  ConcurrentMap steps = (ConcurrentMap) activityRunning.get(pid);
		  if (steps == null) {
			  return false;
		  }
		  Lock stepLock = (Lock) steps.get(sid);
		  if (stepLock != null) {
			  return ((ReentrantLock)stepLock).isLocked();
		  }
		  return false;
	  }
  }

  /**
   * release lock on step 
   */
  public static void setActivityFinished(String pid, BaseStep sdef, boolean force) {
	  String sid = sdef.getLogSid();
	  if(isInCluster || (sdef instanceof UserTask)) {
		  StorageStepLock.release(pid + "||" + sid + "||" + "Running");
	  }else {
		  ConcurrentMap steps = (ConcurrentMap) activityRunning.get(pid);
		  if (steps != null) {
			  ReentrantLock stepLock = (ReentrantLock) steps.get(sid);
			  if (stepLock != null) {
				  try {					  
					  // Only the thread that took the lock can unlock it; from any other thread
					  // unlock throws, and without force the entry and its held lock stay in the
					  // map.
					  stepLock.unlock();
				  }
				  catch (IllegalMonitorStateException ex) {
					  // Removing the entry does not release the lock held by the other thread;
					  // later lookups simply create a fresh unlocked lock for this sid.
					  if (force) {
						  // If we were forced to unlock the activity,
						  // we should remove the step entry from the map
						  // so that it doesn't linger forever
						  steps.remove(sid);
					  }
				  }
			  }
		  }
	  }
  }

  /**
   * Removes the step lock entries for a given pid once none of them is held.
   */
  public static void cleanupStepLocks(String pid) {
     // Cluster locks live in StorageStepLock, so there is nothing local to remove.
     if(isInCluster) 
    	   return;
      boolean allLocksCleared = true;
      ConcurrentMap steps = (ConcurrentMap) pidsidlocktable.get(pid);
      if (steps != null) {
          Iterator iter = steps.entrySet().iterator();
          while (iter.hasNext()) {
              Map.Entry entry = (Map.Entry) iter.next();
              ReentrantLock stepLock = (ReentrantLock) entry.getValue();
              if (stepLock != null) {
                  // isLocked sees a lock held by any thread, so one busy step keeps the whole pid
                  // entry.
                  if(stepLock.isLocked()) {
                      // A held lock keeps the entries for this pid
                     allLocksCleared = false; 
                  }
              }
          }
      }
      if (allLocksCleared) {
          // Removed between the scan and this call if a thread locks meanwhile, that lock object
          // is dropped from the table and a later caller may get a different lock for the same
          // step.
          pidsidlocktable.remove(pid);
      }   
  }

  /**
   * Set/update the PRT model runtime
   * status.
   * 
   * @throws ProcessException 
   */
  public static void setModelExists(ModelIdentifier modelIdentifier, boolean exists)
    throws ProcessException {
    // Cached enabled and tracking flags are dropped for a removed model so the next query rereads
    // storage; modelQoS and instance-logging entries are kept.
    if (!exists) {
      modelEnable.remove(modelIdentifier);
      modelTrackingEnable.remove(modelIdentifier);
    }
    StorageJDBC.setModelExists(modelIdentifier, exists);
  }

  /**
   * Set the enabled state of a model.
   *
   * @param eModelIdentifier  model enabled by this value
   * @param dModelIdentifier  model disabled by this value
   */
  public static void setModelEnabled(ModelIdentifier eModelIdentifier,
                                     ModelIdentifier dModelIdentifier) {
    // disable/enable the models
    if (eModelIdentifier != null && !eModelIdentifier.isNull()) {
      // Set all other versions of the model to disabled
      Iterator iter = modelEnable.keySet().iterator();
      while (iter.hasNext()) {
        ModelIdentifier tmpModel = (ModelIdentifier) iter.next();
        // Only versions already in the cache are turned off; versions never cached are left to
        // storage on their next lookup.
        if (eModelIdentifier.getModelId().equals(tmpModel.getModelId()) &&
            !eModelIdentifier.getModelVersion().equals(tmpModel.getModelVersion())) {
          modelEnable.put(tmpModel, Boolean.FALSE);
        }
      }
      // Now, enable the specified model
      modelEnable.put(eModelIdentifier, Boolean.TRUE);
    }
    if (dModelIdentifier != null && !dModelIdentifier.isNull()) {
      modelEnable.put(dModelIdentifier, Boolean.FALSE);
    }
  }

  /**
   * Set the tracking enabled state of a model.
   *
   * @param eModelIdentifier  model enabled by this value
   * @param dModelIdentifier  model disabled by this value
   */
  public static void setModelTrackingEnabled(ModelIdentifier eModelIdentifier,
                                     ModelIdentifier dModelIdentifier) {
    // disable/enable the models
    if (eModelIdentifier != null && !eModelIdentifier.isNull()) {
      modelTrackingEnable.put(eModelIdentifier, Boolean.TRUE);
    }
    if (dModelIdentifier != null && !dModelIdentifier.isNull()) {
      modelTrackingEnable.put(dModelIdentifier, Boolean.FALSE);
    }
  }

  /**
   * Set the instance logging enabled state of a model.
   *
   * @param eModelIdentifier  model enabled by this value
   * @param dModelIdentifier  model disabled by this value
   */
  public static void setModelInstanceLoggingEnabled(ModelIdentifier eModelIdentifier,
                                            ModelIdentifier dModelIdentifier) {
    // disable/enable the models
    if (eModelIdentifier != null && StringUtils.neitherNullNorEmpty(eModelIdentifier.getModelId())) {
    	// Keyed by model id alone, so enabling or disabling one version sets the flag for every
    	// version of that model.
    	modelInstanceLoggingEnable.put(eModelIdentifier.getModelId(), Boolean.TRUE);
    }
    if (dModelIdentifier != null && StringUtils.neitherNullNorEmpty(dModelIdentifier.getModelId())) {
    	modelInstanceLoggingEnable.put(dModelIdentifier.getModelId(), Boolean.FALSE);
    }
  }

  /**
   * Get the QoS for a model with a process.
   *
   * @param pid  a process identifier
   * @return     qos for the corresponding model
   */
  public static QualityOfService getModelQoS(String pid)
    throws ProcessException {
    ModelIdentifier modelId = Storage.getModelId(pid);
    if (modelId == null) {
      // The model id is null, so either it does not exist for this
      // pid, or it somehow was purged. Return default.  Do not cache.
      return new QualityOfService();
    }
    return getModelQoS(modelId);
  }

  /**
   * Get the QoS for a particular model.
   *
   * @param modelIdentifier  a model identifier
   * @return                 qos for the corresponding model
   */
  public static QualityOfService getModelQoS(ModelIdentifier modelIdentifier)
    throws ProcessException {
    // Default QoS values are never cached by addQoSToCache, so a model with defaults goes to
    // storage on every call.
    QualityOfService qos = (QualityOfService) modelQoS.get(modelIdentifier);
    if (qos == null) {
      qos = Storage.refreshQoSCache(modelIdentifier);
    }
    // Reached only when the identifier isNull(); the default object built here is not cached.
    if (qos == null) {
      qos = new QualityOfService(modelIdentifier);
      qos.setDefaultValues(true);
    }
    return qos;
  }

  /**
   * Determine if a model is enabled
   *
   * @param modelIdentifier  a model identifier
   * @return true if it is enabled, false otherwise
   */
  public static boolean isModelEnabled(ModelIdentifier modelIdentifier)
    throws ProcessException {
    Boolean enabled = (Boolean) modelEnable.get(modelIdentifier);
    if (enabled == null) {
      enabled = StorageJDBC.isModelEnabled(modelIdentifier);
      // Caches whatever storage answers, including false, so later calls skip storage until
      // setModelEnabled or setModelExists changes it.
      modelEnable.put(modelIdentifier, enabled);
    }
    return enabled.booleanValue();
  }

  /**
   * Add the qos to the cache.  If the qos is default, then just do not add it
   * since it will result in the same thing anyway.
   *
   * @param qos the qos to add
   */
  private static void addQoSToCache(ModelIdentifier modelIdentifier, QualityOfService qos) {
    // Skipping defaults keeps the map holding only models with explicit settings; a cache miss
    // yields defaults anyway.
    if (!qos.isDefaultValues()) {
      modelQoS.put(modelIdentifier, qos);
    }
  }

  /**
   * Refresh the QoS cache entry for this model from storage.
   *
   * @param modelIdentifier model the MID (modelId, modelVersion)
   * @return qos model qos values
   */
  public static QualityOfService refreshQoSCache(ModelIdentifier modelIdentifier)
      throws ProcessException {
	if (!modelIdentifier.isNull()) {
      QualityOfService qos = StorageJDBC.getModelQoS(modelIdentifier);
      addQoSToCache(modelIdentifier, qos);
      return qos;
    }
    return null;
  }

  /**
   * Refresh the QoS cache entry for the model of the given qos.
   *
   * @param qos model qos values
   */
  public static void refreshQoSCache(QualityOfService qos) {
    addQoSToCache(qos.getModelIdentifier(), qos);
  }

  /**
   * Choose from among multiple model versions the model that is enabled.
   *
   * @param fragmentIdentifiers an array of model identifiers and fragments
   * @return a single model identifier
   */
  public static FragmentIdentifier whichModelEnabled(
    FragmentIdentifier[] fragmentIdentifiers) throws ProcessException {
    if (fragmentIdentifiers == null) {
      return null;
    }
    // Returns the first enabled entry in array order; a null element in the array fails on
    // getModelIdentifier.
    for (int i = 0; i < fragmentIdentifiers.length; i++) {
      ModelIdentifier modelIdentifier = fragmentIdentifiers[i].getModelIdentifier();
      Boolean isEnabled = (Boolean) modelEnable.get(modelIdentifier);
      if (isEnabled == null) {
        isEnabled = Boolean.valueOf(StorageJDBC.isModelEnabled(modelIdentifier));
        modelEnable.put(modelIdentifier, isEnabled);
      }
      if (isEnabled.booleanValue() == true) {
        return fragmentIdentifiers[i];
      }
    }
    return null;
  }

  /**
   * Choose the version of the model that is enabled.
   *
   * @param modelId model's unique ID
   * @return a single model version that is enabled
   */
  public static String whichModelVersionEnabled(String modelId)
    throws ProcessException {
    String version = null;
    Iterator iter = modelEnable.entrySet().iterator();
    while(iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      ModelIdentifier cachedModel = (ModelIdentifier) entry.getKey();
      // Returns the first enabled version found; map iteration order is unspecified, so if two
      // versions are cached as enabled either may win.
      if (!cachedModel.getModelId().equals(modelId)) {
        continue;
      }
      Boolean isEnabled = (Boolean) entry.getValue();
      if (isEnabled.booleanValue() == true) {
        version = cachedModel.getModelVersion();
        break;
      }
    }
    if (version == null) {
      ModelIdentifier storageModelIdentifier =
        StorageJDBC.whichModelEnabled(modelId);
      if (storageModelIdentifier != null) {
        version = storageModelIdentifier.getModelVersion();
        // Only a hit from storage is cached; a model with no enabled version goes to storage on
        // every call.
        modelEnable.put(storageModelIdentifier, Boolean.TRUE);
      }
    }
    return version;
  }

  /**
   * Determine if a model tracking is enabled.
   *
   * @return  boolean
   */
  public static boolean isModelTrackingEnabled(ModelIdentifier modelIdentifier)
    throws ProcessException {
    Boolean enabled = (Boolean) modelTrackingEnable.get(modelIdentifier);
    if (enabled == null) {
      enabled = StorageJDBC.isModelTrackingEnabled(modelIdentifier);
      modelTrackingEnable.put(modelIdentifier, enabled);
    }
    return enabled.booleanValue();
  }

  /**
   * Determine if model instance logging is enabled.
   *
   * @param modelId unique model id across all versions of a model
   * @return  boolean
   */
  public static boolean isModelInstanceLoggingEnabled(String modelId)
    throws ProcessException {
    Boolean enabled = (Boolean) modelInstanceLoggingEnable.get(modelId);
    if (enabled == null) {
      enabled = StorageJDBC.isModelInstanceLoggingEnabled(modelId);
      modelInstanceLoggingEnable.put(modelId, enabled);
    }
    return enabled.booleanValue();
  }

  /**
   * Returns a map of all models in the system with their enabled state.
   *
   * @return IData  the models and their enabled state
   */
  public static IData getModelInfo() throws ProcessException {
    IData info = IDataFactory.create();
    IDataCursor infoCur = info.getCursor();
    ModelIdentifier[] modelIds = ModelIndexer.listAllModelIDs();
    for (int i = 0; i < modelIds.length; i++) {
      ModelIdentifier modelIdentifier = modelIds[i];
      // Each model may hit storage once here to fill the enabled cache.
      String enableStr = isModelEnabled(modelIdentifier) ? "enbl" : "disb";
      // Result key is id plus version in brackets, e.g. "orders (2)", so versions of one model do
      // not overwrite each other.
      String modelVersion =
          modelIdentifier.getModelId() + " (" + modelIdentifier.getModelVersion() + ")";
      IData modelEnable = IDataFactory.create(new Object[][] {
                                              { "modelId", modelIdentifier.getModelId() },
                                              { "modelVersion", modelIdentifier.getModelVersion() },
                                              { "enabled", enableStr }
                                              });
      IDataUtil.put(infoCur, modelVersion, modelEnable);
    }

    return info;
  }

  /**
   * Returns a map of all models in the system with their tracking state.
   *
   * @return IData  the models and their tracking state
   */
  public static IData getModelTrackingInfo()
    throws ProcessException {
    IData info = IDataFactory.create();
    IDataCursor infoCur = info.getCursor();
    ModelIdentifier[] modelIds = ModelIndexer.listAllModelIDs();
    for (int i = 0; i < modelIds.length; i++) {
      ModelIdentifier modelIdentifier = modelIds[i];
      String enableStr =
          isModelTrackingEnabled(modelIdentifier) ? "enbl" : "disb";
      String modelVersion =
          modelIdentifier.getModelId() + " (" + modelIdentifier.getModelVersion() + ")";
      IData modelEnable = IDataFactory.create(new Object[][] {
                                              { "modelId", modelIdentifier.getModelId() },
                                              { "modelVersion", modelIdentifier.getModelVersion() },
                                              { "enabled", enableStr }
                                              });
      IDataUtil.put(infoCur, modelVersion, modelEnable);
    }
    return info;
  }

  /**
   * Determine if a process has a expiering step.
   *
   * @param processId the process identifier
   * @return true if this process has an expiring step, false otherwise
   */
  public static boolean hasTimerEntry(String processId,
                                      String stepId,
                                      Integer stepIteration,
                                      boolean volatileExecution,
                                      int timeoutType)
    throws ProcessException {
    boolean returnVal = false;
    if (volatileExecution) {
      returnVal = StorageMemory.hasTimerEntry(processId, stepId, stepIteration, timeoutType);
    }
    else {
      returnVal = StorageJDBC.hasTimerEntry(processId, stepId, stepIteration, timeoutType);
    }
    return returnVal;
  }

  /**
   * Get a TimerEntry for a step.
   *
   * @param processId the process identifier
   * @param stepId    the abstract step id
   * @param stepIteration the step iteration
   * @return the timer entry for this step
   */
  public static TimerEntry getTimerEntry(String processId,
                                         String stepId,
                                         Integer stepIteration,
                                         boolean volatileExecution,
                                         int timeoutType)
    throws ProcessException {
    TimerEntry entry = null;
    if (volatileExecution) {
      entry = StorageMemory.getTimerEntry(processId, stepId, stepIteration, timeoutType);
    }
    else {
      entry = StorageJDBC.getTimerEntry(processId, stepId, stepIteration, timeoutType);
    }
    return entry;
  }

  /**
   * Stores in memory cache the current timer, if any, for a
   * process.
   *
   * @param entry any existing timer entry
   */
  public static void setTimerEntry(TimerEntry entry, boolean volatileExecution)
    throws ProcessException {
    if (entry != null) {
      if (volatileExecution) {
        StorageMemory.setTimerEntry(entry);
      }
      else {
        StorageJDBC.setTimerEntry(entry);
      }
    }
  }

  /**
   * Removes a timer entry from cache/permanent storage
   *
   * @param processId   <code>String</code> UID of the process to remove
   * @param timeoutType <code>int</code> the timeout type of the entry
   * @param volatileExecution if this process is volatileTracking or not
   * @throws ProcessException if JDBC error occurs
   */
  public static void removeTimerEntry(String processId,
                                      String abstractStepId,
                                      Integer stepIteration,
                                      boolean volatileExecution,
                                      int timeoutType)
    throws ProcessException {
    if (volatileExecution){
      StorageMemory.removeTimerEntry(processId, abstractStepId, stepIteration, timeoutType);
    } else{
      StorageJDBC.removeTimerEntry(processId, abstractStepId, stepIteration, timeoutType);
    }
  }

  /**
   * Get the next soonest timeout recorded as a date
   *
   * @param now the current time in milliseconds
   * @return a date for the next expiring step
   */
  public static Date getNextExpiry(long now) {
    Date nextExpiry = null;
    try {
      nextExpiry = StorageJDBC.getNextExpiry(now);
    }
    catch (ProcessException e1) {
    }
    // A storage failure above is ignored, leaving only the in-memory timers; the earlier of the
    // two dates wins, and null when neither has one.
    Date expiry = StorageMemory.getNextExpiry(now);
    if (expiry != null) {
      if (nextExpiry != null) {
        if (expiry.getTime() < nextExpiry.getTime()) {
          nextExpiry = expiry;
        }
      }
      else {
        nextExpiry = expiry;
      }
    }
    return nextExpiry;
  }

  /**
   * Get the status of an executing invoke.
   *
   * @param pid      fully qualifed process id for which to obtain status
   * @param getLock  acquire a lock on the status record
   * @param volatileTracking if this process is volatileTracking or not
   * @return a status object
   * @exception ProcessException on error
   */
  public static ProcessStatus getStatus(String pid, boolean getLock, boolean volatileTracking)
    throws ProcessException {
    if (volatileTracking) {
      return StorageMemory.getStatus(pid, getLock);
    }
    else {
      return StorageJDBC.getStatus(pid, getLock);
    }
  }

  /**
   * Release this process status.
   *
   * @param stat   status object to release
   * @param save   whether or not to save the status object
   * @param volatileTracking if this process is volatileTracking or not
   * @exception ProcessException on error
   */
  public static void releaseStatus(ProcessStatus stat, boolean save, boolean volatileTracking)
    throws ProcessException {
    if (volatileTracking) {
      StorageMemory.releaseStatus(stat, save);
    }
    else{
      StorageJDBC.releaseStatus(stat, null, save);
    }
    // Logged only by this overload; the overload that takes a model version does not log the
    // release.
    MessageLogger.logExecution(stat.getPid(), 5, PRTMessageConstants.SM_ACTDONE, stat.getPid(), stat.toString());
  }

  /**
   * Version of the call that passes the model version.
   *
   * @param stat   status object to release
   * @param volatileTracking if this process is volatileTracking or not
   * @exception ProcessException on error
   */
  public static void releaseStatus(ProcessStatus stat, String modelVersion, boolean save, boolean volatileTracking)
    throws ProcessException {
    if (volatileTracking) {
      StorageMemory.releaseStatus(stat, save);
    }
    else{
      StorageJDBC.releaseStatus(stat, modelVersion, save);
    }
  }

  /**
   * Is there a running instance of the associated pid.
   *
   * @param pid the process id without iteration
   * @exception ProcessException on error
   */
  public static boolean isRunning(String pid)
    throws ProcessException {
    int iter = Storage.getLastIter(pid);
    // Status is keyed by pid plus iteration, e.g. "P1" with last iteration 3 becomes "P1:3".
    pid = pid + ":" +
      iter;
    QualityOfService qos = Storage.getModelQoS(pid);
    // Default QoS means no model was found for the pid, which is treated as not running.
    if (qos != null && !qos.isDefaultValues()) {
      ProcessStatus status = Storage.getStatus(pid, false, qos.isVolatileTracking());
      if (status != null) {
        PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(qos.getModelIdentifier());
        return status.isRunning(frag.isFailedNotEscalatedConsideredRunning());
      } else {
        // Could be a new process
        return true;
      }
    } else {
      return false;
    }
  }

  /**
   * Given a process identifier, get a
   * list of suspended steps.
   *
   * @param pid  a fully qualified process id
   * @exception ProcessException on error
   */
  public static List<StepSuspension> getSuspensionList(String pid)
    throws ProcessException {
    return StorageJDBC.getSuspensionList(pid);
  }

  /**
   * Push a suspension onto the suspensionList for a step when
   * suspendValue is activated.
   *
   * @param pid  a fully qualified process id
   * @exception ProcessException on error
   */
  public static void pushSuspensionList(String pid,
                                        String spid,
                                        String sid)
    throws ProcessException {
    StorageJDBC.pushSuspensionList(pid, spid, sid);
  }

  /**
   * Remove a suspension from the suspensionList for a step when
   * suspendValue is deactivated.
   *
   * @param pid  a fully qualified process id
   * @exception ProcessException on error
   */
  public static void removeSuspendedSid(String pid,
                                        String spid,
                                        String sid)
    throws ProcessException {
    StorageJDBC.removeSuspendedSid(pid, spid, sid);
  }

  /**
   * Create a new process.
   *
   * @param modelIdentifier  identifies this process
   * @param stack data stack
   * @exception ProcessException on error
   */
  public static void createProcessInstance(String pid,
                                           ModelIdentifier modelIdentifier,
                                           ProcessData stack,
                                           boolean volatileTracking)
      throws ProcessException {
    // The model id and stack go into memory for both tracking modes, so getModelId and
    // getProcessStack can answer from memory first.
    StorageMemory.addMidByPid(pid, modelIdentifier);
    StorageMemory.setProcessStack(pid, stack);
    if (volatileTracking) {
      // A volatile instance starts at the iteration of its pid with a track count of 1, all
      // kept only in memory.
      ProcessStatus stat = new ProcessStatus(pid, 1);
      StorageMemory.createProcessContext(pid, stack);
      StorageMemory.addNewIter(AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid));
      StorageMemory.updateTrack(pid, 1);
      if (stack.getParentInstance() != null &&
          stack.getParentStepType() == 3) {
        StorageMemory.addSubprocess(stack.getParentInstance(), stack.getParentStep(), pid);
      }
      StorageMemory.releaseStatus(stat,true);

    }else {
      StorageJDBC.createProcessInstance(pid, modelIdentifier, stack);
    }
  }

  /**
   * Create process context with the same instance id
   *
   * @param pid fully qualifed process id for which to obtain status
   * @param stack data stack for parent process
   * @exception ProcessException on error
   */
  public static void createProcessContext(String pid,
                                          ModelIdentifier modelIdentifier,
                                          ProcessData stack,
                                          boolean volatileTracking)
    throws ProcessException {
    StorageMemory.addMidByPid(pid, modelIdentifier);
    if (volatileTracking) {
      StorageMemory.createProcessContext(pid, stack);
    } else {
      StorageJDBC.createProcessContext(null, pid, modelIdentifier, stack);
    }
  }

  /**
   * Get the modelId that represents the process with the
   * given instanceId.
   *
   * @param pid fully qualifed process id
   * @return the associated modelId for this pid
   * @exception ProcessException on error
   */
  public static ModelIdentifier getModelId(String pid)
    throws ProcessException {
    ModelIdentifier modelIdentifier = StorageMemory.getMidByPid(pid);
    if (modelIdentifier != null) {
      return modelIdentifier;
    } else {
      return StorageJDBC.getModelId(pid);
    }
  }

  /**
   * Get the modelId that represents the process with the
   * given instanceId.
   *
   * @param pid fully qualifed process id
   * @return the associated modelId for this pid
   * @exception ProcessException on error
   */
  public static ModelIdentifier getModelId(String pid, Connection conn)
    throws ProcessException {
    ModelIdentifier modelIdentifier = StorageMemory.getMidByPid(pid);
    if (modelIdentifier != null) {
      return modelIdentifier;
    } else {
      return StorageJDBC.getModelId(pid, conn);
    }
  }

  /**
   * Get the persisted data stack for this invoke.
   *
   * @param pid fully qualifed process id for which to obtain data
   * @param volatileTracking if this process is volatileTracking or not
   * @return a data stack
   * @exception ProcessException on error
   */
  public static ProcessData getProcessStack(String pid,
                               boolean volatileTracking)
    throws ProcessException {
    ProcessData processData = StorageMemory.getProcessStack(pid);
    // Volatile processes never fall back to storage, so a missing memory stack returns null for
    // them.
    if (processData == null && !volatileTracking) {
      processData = StorageJDBC.getProcessStack(pid);
      if (processData != null) {
        StorageMemory.setProcessStack(pid,processData);
      }
    }
    return processData;
  }

  /**
   * Set the persisted data stack for this invoke.
   *
   * @param pid fully qualifed process id for which to store data
   * @param stack a data stack
   * @param volatileTracking whether memory only or also disk should be used
   * @exception ProcessException on error
   */
  public static void setProcessStack(String pid,
                                     ProcessData stack,
                                     boolean volatileTracking)
    throws ProcessException {
    // Memory is updated first for both modes; if the storage write then fails, memory already
    // holds the new stack.
    StorageMemory.setProcessStack(pid, stack);
    if (!volatileTracking) {
      StorageJDBC.setProcessStack(pid, stack);
    }
  }

  /**
   * Get a list of sub-processes spawned by a parent process.
   *
   * @param parentInstanceId fully qualifed process id for which to obtain data
   * @param parentStepId the step id of parent
   * @param volatileTracking if this process is volatileTracking or not
   * @exception ProcessException on error
   */
  public static List<String> getSubprocesses(String parentInstanceId,
                                        String parentStepId,
                                        boolean volatileTracking)
    throws ProcessException {
    if (volatileTracking) {
      return StorageMemory.getSubprocesses(parentInstanceId, parentStepId);
    }else {
      return StorageJDBC.getSubprocesses(parentInstanceId, parentStepId);
    }
  }

  /**
   * Create a counter for iteration if one does not exist.
   *
   * @param pid fully qualifed process id for which to obtain data
   * @param iter the iteration count to add
   * @param volatileTracking if this process is volatileTracking or not
   * @exception ProcessException on error
   */
  public static void addNewIter(String pid,
                                int iter,
                                boolean volatileTracking)
    throws ProcessException {
    if (volatileTracking) {
      StorageMemory.addNewIter(pid, iter);
    }else {
      StorageJDBC.addNewIter(null, pid, iter);
    }
  }

  /**
   * Save a correlation id for iterations.
   *
   * @param pid fully qualifed process id for which to obtain data
   * @param iter the iteration count to add
   * @exception ProcessException on error
   */
  public static void updateCorrelation(String pid,
                                 int iter,
                                 boolean volatileTracking)
    throws ProcessException {
    String oldpid = null;
    // The previous pid is iteration - 1, e.g. iteration 3 links to ":2"; iteration 1 or less links
    // to ":1".
    if (iter > 1) {
      oldpid = AuditLogging.combineIds(pid, iter - 1);
    }else {
      oldpid = AuditLogging.combineIds(pid, 1);
    }
    if (volatileTracking) {
      StorageMemory.updateCorrelation(pid, oldpid, iter);
    } else {
      StorageJDBC.updateCorrelation(pid, oldpid, iter);
    }
  }

  /**
   * Get the last iteration number for this pid.
   *
   * @param pid fully qualifed process id for which to obtain data
   * @return iteration
   * @exception ProcessException on error
   */
  public static int getLastIter(String pid)
    throws ProcessException {
    // Iteration counters held in memory take precedence; storage is read only when memory has none
    // for this pid.
    if (pid != null && StorageMemory.lastIteration.containsKey(pid)) {
      return StorageMemory.getLastIter(pid);
    }

    return StorageJDBC.getLastIter(pid);
  }

  /**
   * Get step state try count.
   *
   * @param pid fully qualifed process id for which to get the try count
   * @param sid the abstract step id
   * @param volatileTracking whether memory or disk should be used
   * @return try count number
   * @exception ProcessException on error
   */
  public static int getStepStateTryCount(String pid, String sid, boolean volatileTracking)
    throws ProcessException {
    int tryCount = -1;
    if (volatileTracking) {
      tryCount = StorageMemory.getStepState(pid, sid).getTryCount();
    }
    else {
      tryCount = StorageJDBC.getStepStateTryCount(pid, sid);
    }
    return tryCount;
  }

  /**
   * Get step state.  If one does not exist, a new one is created.
   *
   * @param pid fully qualifed process id for which to get the step state
   * @param sid the abstract step id
   * @param volatileTracking whether memory or disk should be used
   * @return a StepState object
   * @exception ProcessException on error
   */
  public static StepState getStepState(String pid,
                                       String sid,
                                       boolean volatileTracking)
    throws ProcessException {
    StepState stepState = null;
    if (volatileTracking){
      stepState = StorageMemory.getStepState(pid,sid);
    }else{
      stepState = StorageJDBC.getStepState(pid,sid);
    }
    // Marked clean so only changes made after loading cause saveStepState to write.
    stepState.setDirty(false);
    return stepState;
  }

  /**
   * Store the state of a step.  This could mean new attributes or iteration count.
   * Save the data to persistent storage.  If it is in time cache only,
   * save the data to cache.
   *
   * @param stepState a step state object
   * @param volatileTracking whether memory or disk should be used
   * @exception ProcessException on error
   */
  public static void saveStepState(StepState stepState, boolean volatileTracking)
    throws ProcessException {
    // Clean or null states are skipped, so unchanged state costs no write.
    if (stepState != null && stepState.isDirty()) {
      if (volatileTracking) {
        StorageMemory.saveStepState(stepState);
      }
      else {
        StorageJDBC.saveStepState(stepState);
      }
      stepState.setDirty(false);
    }
  }

  /**
   * Enqueue an internal event for a process.
   *
   * @param evt an internal event for a process
   * @param volatileTracking whether memory or disk should be used
   * @exception ISRuntimeException, ProcessException on error
   */
  public static void enqueueStepEvent(Event evt, boolean volatileTracking)
    throws ISRuntimeException, ProcessException {
    if (volatileTracking) {
      StorageMemory.enqueueStepEvent(evt.getInstanceId(),
                                     evt.getTargetStepId(), evt);
    } else {
      StorageJDBC.enqueueStepEvent(evt.getInstanceId(),
                                   evt.getTargetStepId(), evt);
    }
  }

  /**
   * Delete queued events for a step.
   *
   * @param pid a fully qualified process id
   * @param sid the step identifier for which to dequeue events
   * @param volatileTracking whether memory or disk should be used
   * @exception ISRuntimeException, ProcessException on error
   */
  public static void dequeueStepEvents(String pid,
                                       String sid,
                                       boolean volatileTracking)
    throws ISRuntimeException, ProcessException {
    if (volatileTracking){
      StorageMemory.dequeueStepEvents(pid, sid);
    }else{
      StorageJDBC.dequeueStepEvents(pid, sid);
    }
  }

  /**
   * Delete queued events for a step execution. (Used for stepExecution)
   *
   * @param pid the fully qualifed process id.
   * @param sid the step identifier for which to dequeue events
   * @param stepIteration the step iteration
   * @param volatileTracking whether memory or disk should be used
   * @exception ISRuntimeException, ProcessException on error
   */
  public static void dequeueStepEvents(String pid,
                                       String sid,
                                       int stepIteration,
                                       boolean volatileTracking)
    throws ISRuntimeException, ProcessException {
    if (volatileTracking) {
      StorageMemory.dequeueStepEvents(pid, sid, stepIteration);
    }
    else {
      StorageJDBC.dequeueStepEvents(pid, sid, stepIteration);
    }
  }

  /**
   * Delete queued events of a particular type for a step.
   *
   * @param pid the fully qualifed process id.
   * @param sid the step identifier for which to dequeue events
   * @param eventSet the set of event identifiers to delete.
   * @exception ISRuntimeException, ProcessException on error
   */
  public static void dequeueStepEvents(String pid,
                                       String sid,
                                       Set eventSet,
                                       boolean volatileTracking)
    throws ISRuntimeException, ProcessException {
    if (volatileTracking) {
      StorageMemory.dequeueStepEvents(pid, sid, eventSet);
    } else {
      StorageJDBC.dequeueStepEvents(pid, sid, eventSet);
    }
  }

  /**
   * Delete all queued events for a step, maintaining queue order.
   *
   * @param pid the fully qualifed process id.
   * @param sid the step identifier for which to dequeue events
   * @param volatileTracking whether memory or disk should be used
   * @exception ISRuntimeException, ProcessException on error
   */
  public static void dequeueAllStepEvents(String pid,
                                          String sid,
                                          boolean volatileTracking)
    throws ISRuntimeException, ProcessException {
    if (volatileTracking){
      StorageMemory.dequeueAllStepEvents(pid, sid);
    }else{
      StorageJDBC.dequeueAllStepEvents(pid, sid);
    }
  }

  /**
   * Get the queued event types for a step as an optimization.
   *
   * @param pid the fully qualifed process id.
   * @param sid abstractStepId
   * @param evt event payload to stash
   * @param volatileTracking whether memory or disk should be used
   * @return <code>Map</code> list of event metadata
   * @exception ISRuntimeException, ProcessException on error
   */
  public static Map<EventIdentifier, EventMetaData> getStepEventTypes(String pid,
                                                                      String sid,
                                                                      Event evt,
                                                                      boolean volatileTracking)
    throws ISRuntimeException, ProcessException {
    Map returnMap;
    if (volatileTracking) {
      returnMap =  StorageMemory.getStepEventTypes(pid, sid);
    }
    else {
      returnMap =  StorageJDBC.getStepEventTypes(pid, sid);
    }
    // If we have a value, stuff it in the Map to be returned
    if (evt != null) {
      // Adds to the map returned by the store, so that map must be mutable; an event with the same
      // identifier replaces the stored metadata.
      returnMap.put(EventIdentifier.createEventIdentifier(evt), evt.getMetaData());
    }
    return returnMap;
  }

  /**
   * Get the queued event types for a step iteration.
   *
   * @param pid <code>String</code> the fully qualifed process id.
   * @param sid <code>String</code> abstractStepId
   * @param stepIteration <code>int</code> the step iteration
   * @param evt <code>Event</code> event payload to stash
   * @param volatileTracking <code>boolean</code> whether memory or disk should be used
   * @return <code>Map</code> list of event metadata
   * @exception ISRuntimeException, ProcessException on error
   */
  public static Map<EventIdentifier, EventMetaData> getStepEventTypes(String pid,
                                                                      String sid,
                                                                      int stepIteration,
                                                                      Event evt,
                                                                      boolean volatileTracking)
    throws ISRuntimeException, ProcessException {
    Map returnMap;
    if (volatileTracking) {
      returnMap =  StorageMemory.getStepEventTypes(pid, sid, stepIteration);
    }
    else {
      returnMap =  StorageJDBC.getStepEventTypes(pid, sid, stepIteration);
    }
    // If we have a value, stuff it in the Map to be returned
    if (evt != null) {
      returnMap.put(EventIdentifier.createEventIdentifier(evt), evt.getMetaData());
    }
    return returnMap;
  }

  /**
   * Get the queued event data for a step, by applying the given filter.
   *
   * @param pid the fully qualifed process id.
   * @param sid abstractStepId
   * @param evt event payload to stash
   * @param filter a filter specifying which events to return
   * @param volatileTracking whether memory or disk should be used
   * @return a list of events
   * @exception ProcessException on error
   * @exception ISRuntimeException on error
   */
  public static List<Event> getStepEventData(String pid,
                                             String sid,
                                             Event evt,
                                             Set filter,
                                             boolean volatileTracking)
    throws ProcessException, ISRuntimeException {
    List<Event> returnList;
    if (volatileTracking) {
      returnList = StorageMemory.getStepEventData(pid, sid, filter);
    } else {
      returnList = StorageJDBC.getStepEventData(pid, sid, filter);
    }

    // Append the given event, if any
    if (evt != null) {
      // The given event is appended last, after the stored events.
      returnList.add(evt);
    }

    return returnList;
  }

  /**
   * Get the queued event data for a step iteration.  No filter is appied.
   *
   * @param pid <code>String</code> the fully qualifed process id.
   * @param sid <code>String</code> abstractStepId
   * @param stepIteration <code>int</code> the step iteration
   * @param evt <code>Event</code> event payload to stash
   * @param volatileTracking <code>boolean</code> whether memory or disk should be used
   * @return <code>List</code> list of <code>Event</code>s
   * @exception ISRuntimeException, ProcessException on error
   */
  public static List<Event> getStepEventData(String pid,
                                             String sid,
                                             int stepIteration,
                                             Event evt,
                                             boolean volatileTracking)
    throws ProcessException, ISRuntimeException {
    List<Event> returnList;
    if (volatileTracking){
      returnList = StorageMemory.getStepEventData(pid, sid, stepIteration);
    }
    else{
      returnList = StorageJDBC.getStepEventData(pid, sid, stepIteration);
    }

    // Append the given event, if any
    if (evt != null){
      returnList.add(evt);
    }

    return returnList;
  }

  /**
   * Get count of threads running in process model.
   *
   * @param pid fully qualified process id
   * @param volatileTracking if this process is volatileTracking or not
   * @return int count of process threads
   */
  public static int getProcessThreadCount(String pid, boolean volatileTracking)
    throws ProcessException, ISRuntimeException {

    if (volatileTracking) {
      return StorageMemory.getProcessThreadCount(pid);
    } else {
      return StorageJDBC.getProcessThreadCount(pid);
    }
  }

  /**
   * Increment and decrement count of threads running in a process model.
   *
   * @param pid fully qualified process id
   * @param count number to add/subtract
   * @param volatileTracking if this process is volatileTracking or not
   * @return int updated value of number of threads
   */
  public static int updateTrack(String pid, int count, boolean volatileTracking)
    throws ISRuntimeException, ProcessException {
    int updatedTrackCount = -1;
    if (volatileTracking) {
      updatedTrackCount = StorageMemory.updateTrack(pid, count);
    }
    else {
      updatedTrackCount = StorageJDBC.updateTrack(null, pid, count, false);
    }
    return updatedTrackCount;
  }

  /**
   * Truncate the stored process at rest data.
   *
   * @return boolean
   */
  public static boolean truncateProcessAtRest()
    throws ProcessException {
    return StorageJDBC.truncateProcessAtRest();
  }

  /**
   * Get the custom id field for a process / iteration
   *
   * @param pid          process to lookup
   *
   * @return a custom id to associate with this process instance
   */
  public static String getCustomID(String pid) {
    try {
      // A pid without ":" is taken as iteration-less and bound to its last iteration.
      if (pid.indexOf(":") == -1) {
        pid = pid + ":" + Storage.getLastIter(pid);
      }
      boolean volTrack = Storage.getModelQoS(pid).isVolatileTracking();
      ProcessData stack = Storage.getProcessStack(pid, volTrack);
      if (stack == null) {
        return null;
      }
      return stack.getCustomID();
    }
    catch (ProcessException e) {
      // no custom id available; fall through to null
    }
    return null;
  }

  /**
   * Enters a custom id to be associated with a process / iteration.
   *
   * @param pid          process to be updated
   * @param customID     custom identifier to associate with this process
   */
  public static void saveCustomID(String pid, String customID) {
    try {
      // first, trim the custom id field
      customID = AuditUtil.trimField(customID, 512);

      // if the pid was not iteration specific, default it to the last / current iteration...
      if (pid.indexOf(":") == -1) {
        pid = pid + ":" + Storage.getLastIter(pid);
      }
      boolean volTrack = Storage.getModelQoS(pid).isVolatileTracking();
      ProcessData stack = Storage.getProcessStack(pid, volTrack);
      if (stack != null) {
        // Volatile processes keep the custom id only in the in-memory stack, which takes it once
        // the storage has.
        if (!volTrack) {
          StorageJDBC.updateCustomID(pid, customID);
        }
        stack.setCustomID(customID);
      }
    }
    catch (ProcessException e) {
      // the custom id is left unchanged
    }
  }

  /**
   * Attempts to remove a process from caches and persistence.
   * If unsuccessful, cache/persistence is not updated
   * 
   * @param pid pid to purge
   * @exception ProcessException  on error
   * @return the result of attempting to delete all processInstance data
   */
  public static boolean deleteProcess(String pid) throws ProcessException {
    // Memory is cleared before storage is deleted, so the caches are emptied even when the storage
    // delete returns false or throws.
    StorageMemory.cacheCleanup(pid);
    return StorageJDBC.deleteProcess(pid);
  }
  
  /**
   * Build the QoS from the first fragment of the model, or defaults if there is none.
   *
   * @param modelIdentifier  a model identifier
   * @return     qos for the corresponding model
   */
  protected static QualityOfService getQoSFromFrag(ModelIdentifier modelIdentifier) {
    PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
    QualityOfService qos;
    if(null != frag) {
        qos = QualityOfService.getQoSFromFrag(frag);
    }else {
    	qos = new QualityOfService(modelIdentifier);
        qos.setDefaultValues(true);
    }
    return qos;
  }
  
  /**
   * Determine whether or not the request should be run in debug mode
   * 
   * @param pid  a process identifier
   * @param modelIdentifier the modelIdentifier
   * @return whether debug is enabled
   */
  public static boolean isDebug(String pid, ModelIdentifier modelIdentifier) {
    boolean isDebug = false;
    try {
      QualityOfService qos = Storage.getModelQoS(modelIdentifier);
      boolean volatileTracking = qos.isVolatileTracking();
      ProcessData stack = Storage.getProcessStack(pid, volatileTracking);
      isDebug = stack != null && stack.isDebug();
    } catch (ProcessException e) {
    }
    return isDebug;
  }
}
