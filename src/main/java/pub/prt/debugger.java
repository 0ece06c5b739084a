/*
 * Deletes debugger table rows older than a cutoff date and returns a localized message. The cutoff
 * is beforeDate parsed with datePattern when both are non-empty, otherwise today minus daysBefore.
 * If neither gives a date, nothing is deleted and the failure message is returned.
 */
package pub.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.storage.DebugStorageJDBC;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

// --- <<IS-START-IMPORTS>> ---

// --- <<IS-END-IMPORTS>> ---

public class debugger

{

	// ---( server methods )---




	public static final void cleanupDebugTables (com.wm.data.IData pipeline)
        throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(cleanupDebugTables)>> ---
		// @sigtype java 3.5
		// [i] field:0:optional beforeDate
		// [i] field:0:optional datePattern
		// [i] field:0:optional daysBefore
		// [o] field:0:required message
		
		IDataCursor pipelineCursor = pipeline.getCursor();
		String beforeDate = IDataUtil.getString(pipelineCursor, "beforeDate");
		String pattern = IDataUtil.getString(pipelineCursor, "datePattern");
		String daysBefore = IDataUtil.getString(pipelineCursor, "daysBefore");
		pipelineCursor.destroy();
		Date date = null;
		
		// A missing or empty date or pattern falls back to daysBefore; for example, daysBefore "7"
		// becomes -7, and the cutoff is seven days ago.
		if (beforeDate == null || pattern == null || beforeDate.equals("") || pattern.equals("")) {
			if (daysBefore != null && !daysBefore.equals("")) {
				int days = 0;
				try {					
					days = Integer.parseInt(daysBefore);
					// Positive counts are negated so the calendar moves back, negative values are
					// used as given, and unparseable text means zero days, which is now.
					if (days > 0) {
						days = days * -1;
					} 
				} catch (NumberFormatException e) {
					days = 0;
				}
				
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DATE, days);
				date = calendar.getTime();
			}
		} else {
			DateFormat dateFormat = new SimpleDateFormat(pattern); 
			// A parse failure leaves date null, which selects the failure message below.
			try {
				date = dateFormat.parse(beforeDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}						
		}		
		
		String message = "";
		
		if (date != null) {
			DebugStorageJDBC.cleanUpTables(date);
			message = getMessage(DebuggerMessages.CLEANUP_SUCCESS, new Object[]{date.toLocaleString()});		
		} else {
			message = getMessage(DebuggerMessages.CLEANUP_FAILURE, new Object[0]);
		}
		
		pipeline = (IData) ValuesEmulator.put(pipeline, "message", message);
		
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	private static String getMessage(String code, Object[] args) {
		// A missing bundle or key leaves the code string itself as the message, and that string is
		// then formatted with the arguments.
		ResourceBundle bundle = BundleUtil.getBundle("pub.prt.DebuggerMessages");
		String message = BundleUtil.getString(bundle, code);
		if (args != null) {
			message = MessageFormat.format(message, args);			
		}
		return message;
	}
	// --- <<IS-END-SHARED>> ---
}
