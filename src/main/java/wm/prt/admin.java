/*
 * The admin class ties the PRT runtime to the server's package startup and shutdown and offers the
 * admin services behind the configuration page. startup migrates the database, then initialize
 * loads prt.cnf from the WmPRT config directory and passes those properties to storage, the
 * instance manager, the in-process timer, PRTProperties and audit optimization. startup then reads
 * the packages and hands delayedStartup to another thread, which waits for the server before
 * restoring timers, setting protobuf flags and submitting the event document types. shutdown stops
 * those subsystems and releases the database locks. The MWS library, timer and messaging steps
 * report failure as HealthCheck startup messages instead of throwing.
 */
package wm.prt;

import com.webmethods.sc.mws.MWSLibrary;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.ModelManager;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.PRTProperties;
import com.wm.app.prt.audit.AuditAdmin;
import com.wm.app.prt.audit.OptimizeLogging;
import com.wm.app.prt.eforms.ListenerManager;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.Migrate;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageCleaner;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageProcLock;
import com.wm.app.prt.storage.StorageStepLock;
import com.wm.app.prt.storage.cache.FailedProcessAuditCache;
import com.wm.app.prt.storage.cache.StepLatchCache;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.ArrayUtils;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.timer.TimerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
* Services for PRT startup/shutdown and administration.
* This class contains services that are invoked either at
* startup/shutdown or on a restart of PRT.
*/
public final class admin
{
    /**
     * Namespace interface of these services, used both to start delayedStartup on its own thread
     * and as the location tag passed to ServiceUtils.rethrow.
     */
    private static final String IFC = "wm.prt.admin";
    /**
     * Holds "true" and FALSE holds "false". They are compared with String.equals, which is
     * case-sensitive, so an edit flag of "True" matches neither and falls through to the read
     * branch of configSettings.
     */
    private static final String TRUE = Boolean.TRUE.toString();
    private static final String FALSE = Boolean.FALSE.toString();
    /**
     * Functional alias of the JDBC pool whose driver, URL and credentials are copied into system
     * properties for MWSLibrary.
     */
    private static final String MWS_JDBC_FNALIAS = "CentralUsers";


    /**
    * Called at PRT startup.
    */
    public static void startup(IData pipe) throws ServiceException
    {
        // The order is fixed: migration, then subsystem initialization, then package models, then
        // the deferred work that needs a fully started server.
        try
        {
            // use the server class loader for XML decoding
            IDataXMLCoder.setClassLoader(ServerClassLoader.getCurrent());

            // migrate the database and initialize PRT settings
            Migrate.migrateDatabase();
            // Runs after migration, so storage and the instance manager are set up against the
            // database only once migration has finished.
            initialize(pipe);
            // Package models are read only after storage and properties have been initialized by
            // initialize.
            ModelManager.readAllPackages();

            // delayedStartup runs on a separate thread with the same pipe, so startup returns
            // without waiting for Server.waitForStartup.
            Service.doThreadInvoke(IFC, "delayedStartup", pipe);
        }
        catch (Exception e)
        {
            // Every exception, checked or not, goes to ServiceUtils.rethrow with the interface and
            // service name. The service declares only ServiceException.
            ServiceUtils.rethrow(e, IFC, "startup");
        }
    }


    /**
    * Called by a separate thread to finish the delayed startup.
    */
    public static void delayedStartup(IData pipe) throws ServiceException
    {
        try
        {
            // Blocks until the server has finished starting. The steps after it look up namespace
            // nodes and invoke server services.
            Server.waitForStartup();

            // restore timers
            restartTimers();

            // Set the protobuf flags
            setProtoBuf(null);

            // submit the internal event document types
            messagingPush();
        }
        catch (Exception e)
        {
            // Only exceptions that escape the three helpers reach this point. restartTimers and
            // messagingPush catch their own exceptions and record them as HealthCheck messages.
            ServiceUtils.rethrow(e, IFC, "delayedStartup");
        }
    }


    /**
    * Called at PRT initialize for server restart.
    */
    public static void initialize(IData pipe) throws ServiceException
    {
        // Each init call receives the same Properties object, so all subsystems see one snapshot
        // of prt.cnf.
        try
        {
            // load configuration file
            File cfg = Server.getResources().getPackageConfigDir("WmPRT");
            // When prt.cnf does not exist, props stays empty and every subsystem is initialized
            // from an empty Properties.
            File cnf = new File(cfg, "prt.cnf");
            Properties props = new Properties();
            if (cnf.exists())
            {
                // initialize PRT configuration properties
                try (FileInputStream file = new FileInputStream(cnf))
                {
                    // try-with-resources closes the stream even when load fails. The IOException
                    // then reaches the catch below.
                    props.load(file);
                }
            }

            // initialize logging
            JL.init();

            // initialize audit
            AuditAdmin.init();

            // initialize storage
            Storage.init(props);

            // initialize instance manager
            InstanceManager.init(props);

            // initialize timers
            TimerThread.initialiseInProcess(props);

            // initialize PRT properties
            PRTProperties.init(props);

            // initialize Audit Logging Optimization
            OptimizeLogging.init(props);

            // initialize the ListenerManager
            ListenerManager.init();

            // initialize JMS
            JMSUtils.init();

            // initialize business calendars
            initializeMWSLibrary();

        }
        catch (Exception e)
        {
            // A failure in one init step skips all the init steps after it, including the MWS
            // library setup.
            ServiceUtils.rethrow(e, IFC, "initialize");
        }
    }


    /**
    * Called at PRT shutdown.
    */
    public static void shutdown(IData pipe) throws ServiceException
    {
        // Subsystems are stopped roughly in reverse order of startup, with the database locks
        // released last.
        try
        {
            // stop the storage cleaner
            StorageCleaner.stop();

            // destroy the instance manager
            InstanceManager.destroy();

            FailedProcessAuditCache.destroy();

            // shutdown timers
            TimerThread timerThread = TimerThread.getInProcess();
            // getInProcess can return null, so the shutdown call is guarded.
            if(timerThread != null)
                timerThread.shutdown();

            // shut down the audit logging optimizer
            OptimizeLogging.shutdown();

            // Stop the listener manager
            ListenerManager.destroy();
            
            // Release all DB locks
			StorageProcLock.releaseAll();
			// Process locks and step locks are released only after the instance manager, timers
			// and listeners have been stopped.
			StorageStepLock.releaseAll();
        }
        catch (Exception e)
        {
            // If any step throws, the steps after it are skipped before the exception is rethrown.
            ServiceUtils.rethrow(e, IFC, "shutdown");
        }
    }


    /**
     * Disconnect the current session.
     *
     * Forgets the session context and unbinds the session from the
     * current invoke state.
     */
    public static Values disconnect(Values input)
    {
        // The output is the same object as the input, which is changed in place and returned.
        Values output = input;
        // With no session bound to the current call, nothing is unbound and "$result" reports the
        // failure instead.
        Session session = Service.getSession();
        if (session != null)
        {
            // forget the session context
            StateManager.deleteContext(session.getSessionID());
            // The context is removed from StateManager by session ID and then dropped from the
            // session itself, before the session is unbound.
            Service.desistContext(session);
            // unbind the session
            InvokeState state = InvokeState.getCurrentState();
            // Clears the session from the current thread's invoke state only. The session object
            // itself is left alone.
            state.setSession(null);

            // success
            output.put("$result", "ok");
        }
        else
        {
            // failure
            output.put("$result", "Couldn't find session");
        }

        // "$result" is "ok" on success or "Couldn't find session" when no session was found.
        return output;
    }


    /**
    * Get, set or reset the PRT configuration settings.
    */
    public static void configSettings(IData pipe) throws ServiceException
    {
        // errorMessage and message go to the pipe under their own keys. A caller gets one or the
        // other, never both.
        String errorMessage = null;
        String message = null;

        // The session is used only for its locale. This line assumes a session is bound to the
        // current call.
        Session session = InvokeState.getCurrentSession();
        Locale locale = session.getLocale();

        // Message texts come from the PRT bundle in the caller's locale.
        ResourceBundle resBundle =ResourceBundle.getBundle("com.wm.app.prt.resources.PRTMessageBundle", locale);

        // The cursor is destroyed in the finally block on every exit, including a rethrown
        // IOException.
        IDataCursor pipeCursor = pipe.getCursor();
        try
        {
            // load configuration file
            File cfg = Server.getResources().getPackageConfigDir("WmPRT");
            File cnf = new File(cfg, "prt.cnf");
            Properties props = new Properties();

            // "edit" chooses the branch: "true" saves the pipe values, "false" resets to defaults,
            // and null or any other string only reads the file.
            String edit = IDataUtil.getString( pipeCursor, "edit");

           // If the file is missing, the edit flag is ignored. The file is created with defaults
           // and the pipe is filled with them.
           if(cnf.exists() )
            {
                if(edit != null && edit.equals(TRUE) )
                {
                    // read all values from UI
                    String dbRetries = IDataUtil.getString( pipeCursor, "dbRetries");
                    String sleepTime = IDataUtil.getString( pipeCursor, "sleepTime");
                    String cleanInterval = IDataUtil.getString( pipeCursor, "cleanInterval");
                    String processExpire = IDataUtil.getString( pipeCursor, "processExpire");
                    String failedProcessExpire = IDataUtil.getString( pipeCursor, "failedProcessExpire");
                    String brokerURL = IDataUtil.getString( pipeCursor, "brokerURL");
                    String checkDuplicates = IDataUtil.getString( pipeCursor, "checkDuplicates");

                    // A flag that is absent from the pipe is stored as "false".
                    if (checkDuplicates == null)
                        checkDuplicates = FALSE;
                    String externalCluster = IDataUtil.getString( pipeCursor, "externalCluster");

                    if (externalCluster == null)
                        externalCluster = FALSE;
                    String cacheCleanupInterval = IDataUtil.getString( pipeCursor, "cacheCleanupInterval");

                    String cacheBufferSize = IDataUtil.getString( pipeCursor, "cacheBufferSize");
                    String useClusterCache = IDataUtil.getString( pipeCursor, "useClusterCache");

                    if (useClusterCache == null)
                        useClusterCache = FALSE;

                    // get current settings of props file
                    try (FileInputStream file = new FileInputStream(cnf))
                    {
                        // The existing file is loaded first, so keys not edited here, such as
                        // reap.invokeas or auditLogProcessAtRest, keep their values when the file
                        // is written back.
                        props.load(file);
                    }

                    // Null or empty values fall back to the default. For example, dbRetries ""
                    // stores DFLT_MAXDBRETRIES, while dbRetries "5" stores "5".
                    setPRTProperty("watt.prt.maxdbretries", dbRetries, PRTConstants.DFLT_MAXDBRETRIES, props);
                    setPRTProperty("watt.prt.sleepInterval", sleepTime, PRTConstants.DFLT_SLEEP_INTERVAL, props);
                    setPRTProperty("watt.prt.cleanInterval", cleanInterval, PRTConstants.DFLT_CLEAN_INTV, props);
                    setPRTProperty("watt.prt.processExpire", processExpire, PRTConstants.DFLT_PROCESSEXPIRE, props);                  
                    setPRTProperty("watt.prt.failedProcessExpire", failedProcessExpire, PRTConstants.DFLT_FAILED_PROCESS_EXPIRE, props);
                    // An empty brokerURL is stored as the empty string, because that is the
                    // fallback passed here.
                    setPRTProperty("watt.prt.optimizeBrokerURL", brokerURL, "", props);   
                    setPRTProperty("watt.prt.checkDuplicates", checkDuplicates, FALSE, props);   
                    setPRTProperty("watt.prt.externalcluster", externalCluster, FALSE, props);   
                    setPRTProperty("watt.prt.broadcastInterval", cacheCleanupInterval, PRTConstants.DFLT_BROADCAST_INTERVAL, props);   
                    setPRTProperty("watt.prt.maxBroadcastEvents", cacheBufferSize, PRTConstants.DFLT_MAX_BROADCAST_EVENTS, props);   
                    // The value passed is null, so the transport key is always reset to its fixed
                    // default on save.
                    setPRTProperty("watt.prt.transport.default", null, "webMethods Messsaging", props);

                    // save values to the file
                    try (FileOutputStream out = new FileOutputStream(cnf))
                    {
                        // store rewrites the whole file from props, with an empty comment header.
                        props.store(out, "");
                    }

                    // update message
                    message = resBundle.getString("acs.propsSaved") + " " + resBundle.getString("acs.reloadPRT");
                    // The message asks for a PRT reload, because initialize reads prt.cnf only at
                    // startup or reload, so saved values take effect only then.
                    IDataUtil.put( pipeCursor, "message", message);
                }
                else if(edit != null && edit.equals(FALSE) )
                {
                    // set values to the default setting
                    try (FileInputStream file = new FileInputStream(cnf))
                    {
                        props.load(file);
                    }

                    // The known keys are overwritten with defaults, and any other keys loaded from
                    // the file are kept.
                    setDefaultProperties(props);

                     // save values to the file
                    try (FileOutputStream out = new FileOutputStream(cnf))
                    {
                        props.store(out, "");
                    }


                    message = resBundle.getString("acs.defaultSaved") + " " + resBundle.getString("acs.reloadPRT");

                    // The pipe receives the defaults so the caller shows the values that were just
                    // written.
                    writeDefaultsToPipe(pipe);

                    // update message
                    IDataUtil.put( pipeCursor, "message", message);

                }
                else
                {
                    // read current values from config file on server
                    try (FileInputStream file = new FileInputStream(cnf))
                    {
                        props.load(file);
                    }
                    // Read-only branch. Each key missing from the file is reported with its
                    // default, and nothing is written.
                    IDataUtil.put( pipeCursor, "dbRetries", props.getProperty("watt.prt.maxdbretries", PRTConstants.DFLT_MAXDBRETRIES));
                    IDataUtil.put( pipeCursor, "sleepTime", props.getProperty("watt.prt.sleepInterval", PRTConstants.DFLT_SLEEP_INTERVAL));
                    IDataUtil.put( pipeCursor, "cleanInterval", props.getProperty("watt.prt.cleanInterval", PRTConstants.DFLT_CLEAN_INTV));
                    IDataUtil.put( pipeCursor, "processExpire", props.getProperty("watt.prt.processExpire", PRTConstants.DFLT_PROCESSEXPIRE));
                    IDataUtil.put( pipeCursor, "failedProcessExpire", props.getProperty("watt.prt.failedProcessExpire", PRTConstants.DFLT_FAILED_PROCESS_EXPIRE));   
                    IDataUtil.put( pipeCursor, "brokerURL", props.getProperty("watt.prt.optimizeBrokerURL", "nsp://localhost:9000"));
                    IDataUtil.put( pipeCursor, "checkDuplicates", props.getProperty("watt.prt.checkDuplicates", FALSE));
                    IDataUtil.put( pipeCursor, "externalCluster", props.getProperty("watt.prt.externalcluster", FALSE));
                    IDataUtil.put( pipeCursor, "cacheCleanupInterval", props.getProperty("watt.prt.broadcastInterval", PRTConstants.DFLT_BROADCAST_INTERVAL));
                    IDataUtil.put( pipeCursor, "cacheBufferSize", props.getProperty("watt.prt.maxBroadcastEvents", PRTConstants.DFLT_MAX_BROADCAST_EVENTS));
                }
            }
            else
            {
                // no props file on server
                errorMessage = resBundle.getString("acs.noPropsLoad");

                // errorMessage is set even though the file is then created with defaults and the
                // defaults are returned.
                IDataUtil.put( pipeCursor, "errorMessage", errorMessage);

                // create config file
                cnf.createNewFile();
                // set default properties
                setDefaultProperties(props);

                // save values to the file
                try (FileOutputStream out = new FileOutputStream(cnf))
                {
                    props.store(out, "");
                }

                // The defaults written to the new file are also placed in the pipe for display.
                writeDefaultsToPipe(pipe);

            }
        }
        catch (IOException exc)
        {
            // The localized error is put on the pipe before the rethrow, so a caller that keeps
            // the pipe can still show it.
            errorMessage = resBundle.getString("acs.errorSave");

            IDataUtil.put( pipeCursor, "errorMessage", errorMessage);

            ServiceUtils.rethrow(exc, IFC, "configSettings");
        }
        finally
        {
            // The cursor is destroyed here, after any rethrow from the catch block.
            pipeCursor.destroy();
        }
    }

    /*
     * Utility method to set a configuration property to a given value. If the given value is null or the empty string (""),
     * the default value is used.
     */
    private static void setPRTProperty(String propertyName, String propertyValue, String defaultValue, Properties props)
    {
        // A null or "" value stores the default. For example, ("watt.prt.checkDuplicates", "",
        // "false") stores "false". Whitespace such as " " is not treated as empty and is stored as
        // is.
        if ( (propertyValue != null) && (!propertyValue.equals("")) )
            props.put(propertyName, propertyValue);
        else
            props.put(propertyName, defaultValue);
    }

    /*
     * Write the default values for PE properties to the pipe
     */
    private static void writeDefaultsToPipe(IData pipe)
    {
        // Uses the same pipe keys as the read branch of configSettings, plus useClusterCache.
        IDataCursor pipeCursor = pipe.getCursor();

        IDataUtil.put(pipeCursor, "dbRetries", PRTConstants.DFLT_MAXDBRETRIES);
        IDataUtil.put(pipeCursor, "sleepTime", PRTConstants.DFLT_SLEEP_INTERVAL);
        IDataUtil.put(pipeCursor, "cleanInterval", PRTConstants.DFLT_CLEAN_INTV);
        IDataUtil.put(pipeCursor, "processExpire", PRTConstants.DFLT_PROCESSEXPIRE);
        IDataUtil.put(pipeCursor, "failedProcessExpire", PRTConstants.DFLT_FAILED_PROCESS_EXPIRE);        
        IDataUtil.put(pipeCursor, "brokerURL", "nsp://localhost:9000");
        IDataUtil.put(pipeCursor, "checkDuplicates", FALSE);
        IDataUtil.put(pipeCursor, "externalCluster", FALSE);
        IDataUtil.put(pipeCursor, "cacheCleanupInterval", PRTConstants.DFLT_BROADCAST_INTERVAL);
        IDataUtil.put(pipeCursor, "cacheBufferSize", PRTConstants.DFLT_MAX_BROADCAST_EVENTS);
        IDataUtil.put(pipeCursor, "useClusterCache", FALSE);
        // The cursor is opened here and destroyed here, separately from the caller's cursor.
        pipeCursor.destroy();
    }

    /*
     * Set default properties
     */
    private static void setDefaultProperties(Properties props)
    {
        // Writes thirteen keys. The last three (auditLogProcessAtRest, reap.invokeas,
        // transport.default) have no pipe field in configSettings.
        props.put("watt.prt.maxdbretries", PRTConstants.DFLT_MAXDBRETRIES);
        props.put("watt.prt.sleepInterval", PRTConstants.DFLT_SLEEP_INTERVAL);
        props.put("watt.prt.cleanInterval", PRTConstants.DFLT_CLEAN_INTV);
        props.put("watt.prt.processExpire", PRTConstants.DFLT_PROCESSEXPIRE);
        props.put("watt.prt.failedProcessExpire", PRTConstants.DFLT_FAILED_PROCESS_EXPIRE);
        props.put("watt.prt.optimizeBrokerURL", "nsp://localhost:9000");
        props.put("watt.prt.checkDuplicates", FALSE);
        props.put("watt.prt.externalcluster", FALSE);
        props.put("watt.prt.broadcastInterval", PRTConstants.DFLT_BROADCAST_INTERVAL);
        props.put("watt.prt.maxBroadcastEvents", PRTConstants.DFLT_MAX_BROADCAST_EVENTS);
        props.put("watt.prt.auditLogProcessAtRest", FALSE);
        props.put("watt.prt.reap.invokeas", "Administrator");
        props.put("watt.prt.transport.default", "webMethods Messsaging");
    }

    /**
    * Service to check whether the PRT databases and caches are available.
    */
    public static void monitorPRTDB(IData pipe) throws ServiceException
    {
        // Stays "false" unless every check passes.
        String isAvailable = FALSE;

        try
        {
            // The && operator short-circuits: once a check fails, the checks after it are not run
            // and the result stays "false".
            if (StorageJDBC.checkProcessEngineDBStatus() && StorageJDBC.checkProcessAuditDBStatus() && StepLatchCache.checkCacheStatus()
             && FailedProcessAuditCache.checkCacheStatus()   )
                isAvailable = TRUE;

        }
        catch (Exception e)
        {
            // The finally block runs before the exception leaves, so the pipe still gets
            // isAvailable "false".
            ServiceUtils.rethrow(e, IFC, "monitorPRTDB");
        }
        finally
        {
            // The result is written in finally, so the pipe has isAvailable on both the normal
            // path and the error path.
            IDataCursor pipeCursor = pipe.getCursor();
            IDataUtil.put(pipeCursor, "isAvailable", isAvailable);
            pipeCursor.destroy();
        }


    }
    /**
     * Call on startup to initialize the MWSLibrary if possible. Problems
     * will be logged and reported in the HealthCheck table.
     */
    private static void initializeMWSLibrary()
    {
        // Declared outside the try so the system-property step after it can read them.
        IJDBCConnPoolConfig poolConfig = null;
        IJDBCDriverConfig driverConfig = null;

        // Does nothing when the library is already initialized, for example on a later initialize
        // after a reload.
        if (!MWSLibrary.isInitialized())
        {
            try
            {
                // Pool settings are looked up by the functional alias, and the driver config is
                // then derived from that pool.
                poolConfig = StorageJDBC.getPoolConfig(MWS_JDBC_FNALIAS);
                driverConfig = StorageJDBC.getDriverConfig(poolConfig);

                // A missing driver config is logged and recorded as a HealthCheck message, and the
                // library is left uninitialized.
                if (driverConfig == null)
                {
                    // The log entry and the health check both carry the alias name as their
                    // argument.
                    JL.logGeneral(2, PRTMessageConstants.ADM_MWS_INIT_ERROR_GET_POOL, new Object[] { MWS_JDBC_FNALIAS });
                    HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_BUSINESS_CALENDARS,
                            PRTMessageConstants.ADM_MWS_INIT_ERROR_GET_POOL, ArrayUtils.ary(MWS_JDBC_FNALIAS) );
                    // Returns quietly, so initialize continues without the business calendar
                    // library.
                    return ;
                }

            }
            catch (SQLException e)
            {
                // SQL errors are logged under the pool message. The health check gets the second
                // message variant with the exception text.
                JL.logGeneral(2, PRTMessageConstants.ADM_MWS_INIT_ERROR_GET_POOL, new Object[] { MWS_JDBC_FNALIAS });
                HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_BUSINESS_CALENDARS,
                        PRTMessageConstants.ADM_MWS_INIT_ERROR_GET_POOL2, ArrayUtils.ary(e.getMessage()) );
                MessageLogger.exceptionGeneral(PRTMessageConstants.ADM_MWS_INIT_ERROR_GET_POOL2, e);
                // Startup continues. Only the health table and the log show the failure.
                return ;
            }

            // These four JVM-wide system properties are set from the pool before MWSLibrary.init.
            // They stay set even if init then fails.
            System.setProperty( "com.webmethods.sc.mws.db.driver", driverConfig.getDriverClass());
            System.setProperty( "com.webmethods.sc.mws.db.url", poolConfig.getURL());
            System.setProperty( "com.webmethods.sc.mws.db.user", poolConfig.getUserid());
            System.setProperty( "com.webmethods.sc.mws.db.password", poolConfig.getPassword());

            try
            {
                // Any exception from the library's init is caught below, so initialize never fails
                // because of it.
                MWSLibrary.init();
            }
            catch (Exception e)
            {
                // Logged without arguments. The exception text goes to the health check and the
                // exception logger.
                JL.logGeneral(2, PRTMessageConstants.ADM_MWS_INIT_ERROR);
                HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_BUSINESS_CALENDARS,
                        PRTMessageConstants.ADM_MWS_INIT_ERROR2, ArrayUtils.ary(e.getMessage()) );
                MessageLogger.exceptionGeneral(PRTMessageConstants.ADM_MWS_INIT_ERROR2, e);
                // The return is the last statement in this block, so failure and success leave the
                // method the same way.
                return ;
            }

        }
    }


    /**
     * Submit the PRT internal event document types via wm.server.ed:submitMany.
     */
    private static void messagingPush()
    {
        // Any exception is recorded as a HealthCheck startup message and not thrown, so
        // delayedStartup continues.
        try
        {
            // On the delayedStartup thread there may be no session. An invoke state carrying the
            // timer thread's user and session is installed so doInvoke has a caller identity.
            if (Service.getSession() == null)
            {
                InvokeState invokeState = new InvokeState();
                invokeState.setUser(TimerThread.getUser());
                invokeState.setSession(TimerThread.getSession());
                // The new state stays bound to the current thread after this method returns.
                InvokeState.setCurrentState(invokeState);
            }

            // A fresh pipe is used, so only nsNames is passed to the service.
            IData pipe = IDataFactory.create();
            IDataCursor pipeCursor = pipe.getCursor();
            JL.logGeneral(5, PRTMessageConstants.TM_PUSH_ATTEMPT);
            // The list of PRT event document type names to submit.
            IDataUtil.put(pipeCursor, "nsNames", PRTConstants.EVT_NAMES);
            // submitMany writes its results back into the same pipe, and the cursor then reads
            // "errors" from it.
            Service.doInvoke("wm.server.ed", "submitMany", pipe);

            // Read after the invoke through the cursor opened before it. A null means no errors
            // were returned.
            IData[] errs = IDataUtil.getIDataArray(pipeCursor, "errors");
            pipeCursor.destroy();
            if (errs != null)
            {
                for (int i = 0; i < errs.length; i++)
                {
                    // Each error document is logged on its own at level 5. Errors do not raise an
                    // exception here.
                    JL.logGeneral(5, PRTMessageConstants.TM_PUSH_ERROR, new Object[] { errs[i] } );
                }
            }
        }
        catch (Exception ex)
        {
            // The health check keeps the exception text, and the full exception goes to the
            // message logger.
            HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_MESSAGING_PUSH, PRTMessageConstants.PRT_MESSAGE, ArrayUtils.ary(ex.getMessage()));
            MessageLogger.exceptionGeneral(PRTMessageConstants.PRT_MESSAGE, ex);
        }

    }

    /**
     * Restart timers for any of the running processes with expiry dates.
     */
    private static synchronized void restartTimers()
    {
        // synchronized on the admin class, so two timer restarts never run at the same time.
        try
        {
            // Remove all step timer entries.
            StorageJDBC.removeStepTimerEntries();

            // Update the server id for the timers.
            StorageJDBC.updateServerIdForTimers( );

            // Only the earliest expiry is looked up and scheduled here, after the step timer
            // entries are removed and the server ids are updated.
            Date entry = StorageJDBC.getNextExpiry(0);
            // A null means no expiring entries, so no timer is scheduled.
            if (entry != null)
            {
                // Relies on initialize having set up the in-process timer. A null here ends up in
                // the catch as a health message.
                TimerThread.getInProcess().schedule(entry);
            }
        }
        catch (Exception ex)
        {
            // Failures do not stop delayedStartup and are visible only in the health table and the
            // log.
            HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_RESTART_TIMERS, PRTMessageConstants.PRT_MESSAGE, ArrayUtils.ary(ex.getMessage()));
            MessageLogger.exceptionGeneral(PRTMessageConstants.PRT_MESSAGE, ex);
        }

    }

    /*
     * Enable protobuf on the PRT event document types if their connection alias is of type UM,
     * otherwise disable it
     */
    public static void setProtoBuf(IData pipe) throws ServiceException
    {
        // The pipe is not read. delayedStartup calls this with null.
        try
        {
            // Runtime messaging configuration, used to resolve the connection alias by name or to
            // fall back to the default alias.
            RuntimeConfiguration runtimeConfiguration = DispatchFacade.getRuntimeConfiguration();
            // The alias is resolved once, from the first document type found in the namespace, and
            // then reused for every later type.
            ConnectionAlias alias = null;
            for(String docType : PRTConstants.EVT_PROTOBUF_DOCTYPES)
            {
                NSName nsName = NSName.create(docType);
                // Types that are not present in the namespace are skipped and do not affect the
                // alias choice.
                NSRecord record = (NSRecord)Namespace.current().getNode(nsName);
                if( record != null )
                {
                    if(alias == null)
                    {
                        String aliasName = record.getEventDescription().getConnectionAliasName();
                        // A record with no alias name uses the runtime's default connection alias.
                        if(aliasName == null)
                        {
                            alias = runtimeConfiguration.getDefaultConnectionAlias();
                        }
                        else
                        {
                            alias = runtimeConfiguration.getConnectionAlias(aliasName);
                        }
                    }
                    // If the alias is missing or not UM, protobuf is switched off on every
                    // loaded record.
                    if( alias == null || !alias.getType().equals(ConnectionAlias.TYPE.UM))
                    {
                        // Protobuf is switched off only when it is currently on, so records that
                        // are already off are left untouched.
                        if (record.isProtobuf())
                        {
                            record.setDisableProtoBuf(true);
                        }
                        // Skips the enabling step below for this record.
                        continue;
                    }
                    // With a UM alias, records not yet in protobuf mode get protobuf switched on
                    // through setDisableProtoBuf(false).
                    if(!record.isProtobuf())
                    {
                        record.setDisableProtoBuf(false);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The rethrow is labeled with the string passed here rather than with the method's own
            // name.
            ServiceUtils.rethrow(e, IFC, "setPEInternalDocTypesEncoding");
        }
    }
}
