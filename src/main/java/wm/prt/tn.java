/*
 * Pipeline services over TNDispatcher, CMPipeline and CrossRef. They add, list and remove entries
 * in the dispatcher's unhandled-document service list, convert a pipeline between the PRT and CM
 * forms, and look up process IDs for a cid. Each method reads its input from the pipeline and,
 * where it has a result, writes that result back into the same pipeline.
 */
package wm.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.tn.CMPipeline;
import com.wm.app.prt.tn.TNDispatcher;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class tn {

    public static final void addUnhandledDocService(IData pipe) throws ServiceException {
        // The name comes from the required service parameter and is passed to the dispatcher
        // unchanged.
        String svc = ServiceUtils.getRequiredParam(pipe, "service");
        TNDispatcher.addUnhandledDocService(svc);
    }

    public static final void listUnhandledDocServices(IData pipe) {
        IDataCursor pipeCursor = pipe.getCursor();
        // IDataUtil.put stores the list under services, replacing any earlier value under that
        // key.
        IDataUtil.put(pipeCursor, "services", TNDispatcher.listUnhandledDocServices());
        pipeCursor.destroy();
    }

    public static final void removeUnhandledDocService(IData pipe) throws ServiceException {
        String svc = ServiceUtils.getRequiredParam(pipe, "service");
        TNDispatcher.removeUnhandledDocService(svc);
    }

    public static final void convertToCMPipe(IData pipe) {
        CMPipeline.prt2cm(pipe);
    }

    public static final void convertToPRTPipe(IData pipe) {
        CMPipeline.cm2prt(pipe);
    }

    public static final void getPidFromCid(IData pipe) throws ServiceException {
        try {
            String cid = ServiceUtils.getRequiredParam(pipe, "cid");
            IDataCursor pipeCursor = pipe.getCursor();
            // Whatever CrossRef returns for the cid is stored under pids; any exception, including
            // from reading cid, goes to ServiceUtils.rethrow tagged with this class and method.
            IDataUtil.put(pipeCursor, "pids", CrossRef.getPidFromCid(cid));
            pipeCursor.destroy();
        } catch (Exception e) {
            ServiceUtils.rethrow(e, "wm.prt.tn", "getPidFromCid");
        }
    }
}
