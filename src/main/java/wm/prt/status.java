package wm.prt;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.StatusManager;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Date;

/**
 * Services for processing control events.
 */
public class status
{
    private static final String IFC = "wm.prt.status";

    /**
     * service: handleChangeCommand
     *
     * Handles the input 'ChangeCommand' Document -- which specifies changes to a process.
     *
     * Input/Output Pipeline:
     *
     * wm.prt.status:ChangeCommand:required Specifies change(s) to a process. Description of the Document Type for the service.
     *
     */
    public static final void handleChangeCommand(IData pipe)
        throws ServiceException, ISRuntimeException
    {
        // Captured before unwrapping so the status manager sees when the command was received.
        Date startTime = new Date();

        try
        {
            pipe = JMSUtils.getPipe(pipe);
            IDataCursor pipeCursor = pipe.getCursor();
            IData cmd = IDataUtil.getIData(pipeCursor, "wm.prt.status:ChangeCommand");
            pipeCursor.destroy();
            if (cmd==null) return;

            IDataCursor cmdCursor = cmd.getCursor();
            String serverId = IDataUtil.getString(cmdCursor, "SERVERID");
            cmdCursor.destroy();

            // Ignores commands this server published itself; a missing SERVERID is treated as
            // foreign and processed.
            if (!StorageJDBC.getServerId().equals(serverId))
            {
                StatusManager.handleChangeCommand(cmd, startTime);
            }
        }
        catch (ISRuntimeException e){ throw e; }
        catch (Exception e)
        {
            ServiceUtils.rethrow(e, IFC, "handleControlEvent");
        }
    }

    /**
     * service: handleRestartCommand
     *
     * Handles the input 'Restart' Document -- which specifies changes to a process
     * that is most likely at a walkback step.
     *
     * Input/Output Pipeline:
     *
     * wm.prt.status:Restart:required Specifies change(s) to a process. Description of the Document Type for the service.
     *
     */
    public static final void handleRestartCommand(IData pipe)
        throws ServiceException, ISRuntimeException
    {
        Date startTime = new Date();

        try
        {
            pipe = JMSUtils.getPipe(pipe);
            IDataCursor pipeCursor = pipe.getCursor();
            IData cmd = IDataUtil.getIData(pipeCursor, "wm.prt.status:Restart");
            pipeCursor.destroy();
            // Unlike ChangeCommand, restarts have no SERVERID check, so this server also handles
            // restarts it sent.
            if (cmd!=null)
            {
                StatusManager.handleChangeCommand(cmd, startTime);
            }
        }
        catch (ISRuntimeException e){ throw e; }
        catch (Exception e)
        {
            ServiceUtils.rethrow(e, IFC, "handleControlEvent");
        }
    }

    /**
     * service: handleBulkChangeCommand
     *
     * Handles input Documents ('BulkChangeCommand') which specify changes to multiple processes.
     *
     * Input/Output Pipeline:
     *
     * wm.prt.status:ChangeCommandBulk:required Specifies change(s) to more than one process. Description of the Document Type for the service.
     *
     */
    public static final void handleBulkChangeCommand(IData pipe)
        throws ServiceException, ISRuntimeException
    {
        try
        {
            pipe = JMSUtils.getPipe(pipe);
            IDataCursor pipeCursor = pipe.getCursor();
            IData bulkCmd = IDataUtil.getIData(pipeCursor, "wm.prt.status:ChangeCommandBulk");
            pipeCursor.destroy();
            if (bulkCmd==null) return;

            IDataCursor bulkCmdCursor = bulkCmd.getCursor();
            String serverId = IDataUtil.getString(bulkCmdCursor, "SERVERID");

            if (!StorageJDBC.getServerId().equals(serverId))
            {
                IData[] cmds = IDataUtil.getIDataArray(bulkCmdCursor, "Commands");
                bulkCmdCursor.destroy();
                // Each command is handled in turn; an exception stops the rest of the batch and is
                // rethrown.
                for (int i=0; i<cmds.length; i++)
                {
                    StatusManager.handleBulkChangeCommand(cmds[i]);
                }
            }
            else
            {
                bulkCmdCursor.destroy();
            }
        }
        catch (ISRuntimeException e){ throw e; }
        catch (Exception e)
        {
            ServiceUtils.rethrow(e, IFC, "handleBulkControlEvent");
        }
    }

    /**
     * service: handleCancelProcessTimerEvent
     *
     * Handles input Documents ('CancelProcessTimerEvent') which specify process time cancellation.
     *
     * Input/Output Pipeline:
     *
     * wm.prt.status:CancelProcessTimer:required Specifies the description of the Document Type Document for the service.
     *
     */
    public static final void handleCancelProcessTimerEvent(IData pipe)
        throws ServiceException, ISRuntimeException
    {
        try
        {
            pipe = JMSUtils.getPipe(pipe);
            IDataCursor pipeCursor = pipe.getCursor();
            IData doc = IDataUtil.getIData(pipeCursor, "wm.prt.status:CancelProcessTimer");
            pipeCursor.destroy();

            if (doc==null) return;

            IDataCursor docCursor = doc.getCursor();
            String pid = IDataUtil.getString(docCursor, "ProcessInstanceID");
            String serverId = IDataUtil.getString(docCursor, "SERVERID");
            docCursor.destroy();

            if (!StorageJDBC.getServerId().equals(serverId))
            {
                // The timer is always stopped on the latest iteration of the process.
                int iter = Storage.getLastIter(pid);
                String iterPid = AuditLogging.combineIds(pid, iter);
                boolean volatileTracking = false; // defaults to persistent
                volatileTracking = Storage.getModelQoS(iterPid).isVolatileTracking();
                InstanceManager.handleProcessTimeoutStop(iterPid, volatileTracking, false);
            }
        }
        catch (ISRuntimeException e){ throw e; }
        catch (ProcessException e)
        {
            ServiceUtils.rethrow(e, IFC, "handleCancelProcessTimerEvent");
        }
    }

    /**
     * service: throwError
     *
     * Throws an error with the error message provided in the ErrorMessage parameter.
     *
     * Input Parameters:
     *
     *   error message to throw
     * ErrorMessage:required error message to throw
     *
     *
     * Input Pipeline:
     *
     * ErrorMessage:required String: error message to throw
     *
     */
    public final static void throwError(IData pipeline)
        throws ServiceException
    {
        IDataCursor idcPipeline = pipeline.getCursor();

        String strErrorMessage = null;
        if (idcPipeline.first("ErrorMessage"))
            strErrorMessage = (String)idcPipeline.getValue();

        idcPipeline.destroy();

        // Always throws; a missing ErrorMessage produces an exception with a null message.
        throw new ServiceException(strErrorMessage);
    }
}
