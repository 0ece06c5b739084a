/*
 * Forwards each call, with its pipeline unchanged, to the matching econtent operation. The
 * repository-manager, update and read calls turn any exception into a service error tagged with
 * this interface and the method name. The jcrExists and listAllRepos calls pass their exceptions
 * through unwrapped.
 */
package wm.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;

import wm.econtent.econtent;

public class eforms
{
  /**
   * Interface name included in rethrown errors.
   */
  private final static String IFC = "wm.prt.eforms"; 

  public static void eformRepositoryManager(IData pipeline)
    throws ServiceException {
    try{
      econtent.eformRepositoryManager(pipeline);
    } catch (Exception e) {
      ServiceUtils.rethrow(e, IFC, "eformRepositoryManager");
    }
  }

  public static void jcrExists(IData pipeline) {
    econtent.jcrExists(pipeline);
  }

  public static void listAllRepos(IData pipeline) {
    econtent.listAllRepos(pipeline);
  }

  public static void update(IData pipeline) throws ServiceException
  {
    try {
         econtent.update(pipeline);
    } catch (Exception e) {
	  ServiceUtils.rethrow(e, IFC, "update");
    }
  }

  public static void read(IData pipeline) throws ServiceException
  {
    try {
         econtent.read(pipeline);
    } catch (Exception e) {
	  ServiceUtils.rethrow(e, IFC, "read");
    }
  }
}
