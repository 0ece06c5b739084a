/*
 * Exposes debugging services that each read inputs from an IData pipeline through a cursor and
 * write their results back into it. The services return the model index, inspect the database for
 * one instance, report on or restart the timer thread, toggle a test-harness flag and publish
 * delay that other code reads through the static getters, open and close step latches, and build a
 * diagnostic zip. Most of them destroy the cursor in a finally block and pass failures to
 * ServiceUtils.rethrow, tagged with this interface name.
 */
package wm.prt;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.cache.StepLatchCache;
import com.wm.app.prt.util.DiagnosticData;
import com.wm.app.prt.util.InspectDB;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.timer.TimerThread;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

/**
 * Provides utility services for use during debugging.
 */
public class debug {

	private static final String IFC = "wm.prt.debug";
	/**
	 * Volatile, so a flag set by one service thread is seen by other threads calling
	 * isTestHarnessEnabled without locking.
	 */
	private static volatile boolean testHarnessEnabled = false;
	/**
	 * Read from the sleepBeforePublish input and reset to 0 when that input is absent. Disabling
	 * the harness keeps the last value.
	 */
	private static volatile int sleepBeforePublish = 0;
	/**
	 * Serializes getDiagnosticData, so only one diagnostic zip is built at a time.
	 */
	private static Object lock = new Object();
	
	public static boolean isTestHarnessEnabled() {
		return testHarnessEnabled;
	}
	
	public static int getSleepBeforePublish() {
		return sleepBeforePublish;
	}
	
	public final static void getModelIndex(IData environment) throws ServiceException {
        IDataCursor ec = environment.getCursor();
        try  {
        	IDataUtil.put(ec, "index", ModelIndexer.getModelIndex());
        	IDataUtil.put(ec, "enableInfo", Storage.getModelInfo());
        	IDataUtil.put(ec, "trackingEnableInfo", Storage.getModelTrackingInfo());
        } catch (Exception e) {
        	ServiceUtils.rethrow(e, IFC, "getModelIndex");
        } finally {
        	ec.destroy();
        }
	}
	
	public final static void inspectDB(IData environment) throws ServiceException {
		IDataCursor ec = environment.getCursor();
		String instanceId = IDataUtil.getString(ec,  "InstanceId");
		// A missing InstanceIteration defaults to 1.
		int instanceIter = IDataUtil.getInt(ec,  "InstanceIteration", 1);
		// The cursor is released early because the result is merged straight into the pipeline
		// rather than written through the cursor.
		ec.destroy();
		
		try {
			IDataUtil.merge(InspectDB.inspectDB(instanceId, instanceIter), environment);
		} catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "inspectDB");
	    }
    }

    public static void getTimerStatus(IData environment) throws ServiceException {
        IDataCursor ec = environment.getCursor();
        try {
            String status = TimerThread.getInProcess().getTimerStatus();
            IDataUtil.put(ec, "Status", status);
        } catch (Exception e) {
            ServiceUtils.rethrow(e, IFC, "printTimerStatus");
        } finally {
            ec.destroy();
        }
    }

    public static void restartTimerThread(IData environment) throws ServiceException {
        IDataCursor ec = environment.getCursor();
        try {
            TimerThread.getInProcess().restart();
            IDataUtil.put(ec, "Message", "Timer Thread restarted.");
        } catch (Exception e) {
            ServiceUtils.rethrow(e, IFC, "restartTimerThread");
        } finally {
            ec.destroy();
        }
    }

	public static void enableTestHarness(IData environment) throws ServiceException {
		IDataCursor ec = environment.getCursor();
		try {
			// Written before the volatile flag. A thread that then reads the flag as true also
			// sees this delay.
			sleepBeforePublish = IDataUtil.getInt(ec, "sleepBeforePublish", 0);
			testHarnessEnabled = true;
			String message = "Test Harness enabled; sleepBeforePublish: " + sleepBeforePublish;
			IDataUtil.put(ec, "Message", message);
		} catch (Exception e) { 
			ServiceUtils.rethrow(e, IFC, "enableTestHarness");
		} finally {
			ec.destroy();
		}
		
	}
	
	public static void disableTestHarness(IData environment) throws ServiceException {
		IDataCursor ec = environment.getCursor();
		try {
			// Only the flag is cleared. The delay stays stored but is not reported while the
			// harness is disabled.
			testHarnessEnabled = false;
			IDataUtil.put(ec, "Message", "Test Harness disabled.");
		} catch (Exception e) { 
			ServiceUtils.rethrow(e, IFC, "disableTestHarness");
		} finally {
			ec.destroy();
		}
		
	}

	public static void isTestHarnessEnabled(IData environment) throws ServiceException {
		IDataCursor ec = environment.getCursor();
		try {
			String message = "Test Harness disabled";
			if (isTestHarnessEnabled()) {
				message = "Test Harness enabled; sleepBeforePublish: " + sleepBeforePublish;
			}
			IDataUtil.put(ec, "Message", message);
		} catch (Exception e) { 
			ServiceUtils.rethrow(e, IFC, "isTestHarnessEnabled");
		} finally {
			ec.destroy();
		}
		
	}
	
    /**
     * Has no catch, so any unchecked exception from the cache reaches the caller unwrapped.
     */
    public static void openStepLatch(IData environment) {
        IDataCursor ec = environment.getCursor();
        try {
            String pid = IDataUtil.getString(ec, "ProcessInstanceID");
            String sid = IDataUtil.getString(ec, "ProcessStepID");
            StepLatchCache.openStepLatch(pid, sid);
        } finally {
            ec.destroy();
        }
    }

    public static void closeStepLatch(IData environment) throws ServiceException {
    	IDataCursor ec = environment.getCursor();
        try {
        	String pid = IDataUtil.getString(ec, "ProcessInstanceID");
            String sid = IDataUtil.getString(ec, "ProcessStepID");
            // A missing or zero MaxWaitSeconds becomes 20. A negative value skips the loop
            // entirely and nothing is closed.
            int maxWait = IDataUtil.getInt(ec, "MaxWaitSeconds", 0);
            if (maxWait == 0) {
            	maxWait = 20;
            }
            int count = 0;
            // Checks once per second. For example, maxWait 3 checks at counts 0, 1 and 2 and
            // sleeps after each miss, so it waits about 3 seconds. If the step never latches, it
            // returns quietly with the latch untouched.
            while (count++ < maxWait) {
                if (StepLatchCache.isStepLatched(pid, sid)) {
                    StepLatchCache.closeStepLatch(pid, sid);
                    return;
                }
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            ServiceUtils.rethrow(e, IFC, "closeStepLatch");
        } finally {
        	ec.destroy();
        }
    }
    
    public static void getDiagnosticData(IData environment) throws ServiceException {
    	synchronized (lock) {
    		IDataCursor ec = environment.getCursor();
    		
    		String instanceId = ServiceUtils.getRequiredParam(environment, "InstanceId");
    		int instanceIter = IDataUtil.getInt(ec, "InstanceIteration", 1); 
    		
    		// The combined ID is the key that every per-instance DiagnosticData save below uses.
    		String pid = AuditLogging.combineIds(instanceId, instanceIter);
    		
    		ZipOutputStream out = null;
    		FileOutputStream dest = null;
    		// save data in the package's pub directory
    		File pub = Server.getResources().getPackagePubDir("WmPRT");
    		File file = null;
    		// One slot per save step below, in order, handed to addErrors so it can be written
    		// into the zip.
    		String [] errors = new String[7];
    		
    		try {
    			String processName = DiagnosticData.getProcessName(pid);
    			// An unknown process yields status ERROR and no file is created.
    			if (processName == null) {
    				IDataUtil.put(ec, "status", "ERROR");
					return;
    			} 
    			// For example, process Order, instance abc and iteration 2 produce Order_abc_2.zip
    			// in the pub directory.
    			file = new File(pub, processName + "_" + instanceId + "_" + instanceIter + ".zip");
    			// The name is built from the process name and the instance ID input. A name that
    			// resolves outside pub, such as one containing "../", is rejected before any file
    			// is opened.
    			if (!isInsideDir(pub, file)) {
    				IDataUtil.put(ec, "status", "ERROR");
					return;
    			}
    			dest = new FileOutputStream(file);
    			out = new ZipOutputStream(new BufferedOutputStream(dest));
    			
    			
				errors[0] = DiagnosticData.saveInspectDBOutput(pid, out);
				errors[1] = DiagnosticData.saveProcessFile(pid, out);
				errors[2] = DiagnosticData.saveInstanceLog(pid, out);
				errors[3] = DiagnosticData.saveModelPackage(pid, out);
				errors[4] = DiagnosticData.saveModelQoS(pid, out);
				errors[5] = DiagnosticData.savePEVersion(out);
				errors[6] = DiagnosticData.saveDBConfiguration(out);
				
    			DiagnosticData.addErrors(errors, out);
    			// Closed here, so a failure to finish the zip fails the service.
    			out.close();
				// Only the bare file name is returned, relative to the package pub directory.
				IDataUtil.put(ec, "savedURL", file.getName());
				
    			
    		} catch (Exception e) {
    			ServiceUtils.rethrow(e, IFC, "getDiagnosticData");
    		} finally {
    			ec.destroy();
    			// Releases the file handle when an exception struck before the close above. Errors
    			// here are swallowed so they do not replace the exception already being rethrown.
    			try {
    				if (out != null) {
    					out.close();
    					dest.close();
    				}
    			} catch (Exception e) {
    				
    			}
    		}

    	}
    	
    }

    private static boolean isInsideDir(File dir, File file) throws java.io.IOException {
    	String base = dir.getCanonicalPath();
    	// The trailing separator stops a sibling that shares the prefix from matching. For
    	// example, a base of /pub becomes /pub/, so /pub2/x.zip is rejected.
    	if (!base.endsWith(File.separator)) {
    		base = base + File.separator;
    	}
    	return file.getCanonicalPath().startsWith(base);
    }
    
    

}
