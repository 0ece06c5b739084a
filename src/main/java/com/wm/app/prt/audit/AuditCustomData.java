/*
 * Both public entry points funnel into one private log, which writes a PRA_PROCESS_CUSTOMDATA row
 * for each logged field through AuditLogging.write; only the loop variant passes a loop iteration.
 * Each field's path is split into a document part and a field name, then its value is converted by
 * type. Because write logs a failed insert and returns -1, one bad row does not stop the remaining
 * fields.
 */
package com.wm.app.prt.audit;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.PRTLoggedFieldDef;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.data.IData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The business values a model asks to record for a step: each logged field is read from the step
 * pipeline at its path and written, by its type, as a string, number or date value. A value that
 * is missing (general 26) or cannot be converted (general 28) is skipped.
 */
public final class AuditCustomData {

	private static final String DATA_INS = "insert into PRA_PROCESS_CUSTOMDATA (INSTANCEID,INSTANCEITERATION,STEPID,STEPITERATION,LOOPITERATION,INPUTFIELD,FIELDVALUEFLAG,FIELDNAME,FIELDALIAS,DOCUMENTNAME,STRINGVALUE,NUMBERVALUE,DATEVALUE,SERVERID,AUDITTIME) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	private AuditCustomData() {
	}

	/**
	 * Values of one iteration of a looping step.
	 */
	public static void logCustomLoopData(String pid, String sid, Integer stepIter, int loopCounter,
			PRTLoggedFieldDef[] logged, boolean isInput, IData pipe) throws ProcessException {
		// Unlike logCustomData, there is no tracking check here.
		log(pid, sid, stepIter, Integer.valueOf(loopCounter), logged, isInput, pipe);
	}

	/**
	 * Values of a step; recorded only for models whose tracking is enabled.
	 */
	public static void logCustomData(String pid, String sid, Integer stepIter, PRTLoggedFieldDef[] logged,
			boolean isInput, IData pipe, boolean modelTrackingEnabled) {
		if (modelTrackingEnabled) {
			// A null loop iteration binds as SQL null in LOOPITERATION.
			log(pid, sid, stepIter, null, logged, isInput, pipe);
		}
	}

	private static void log(String pid, String sid, Integer stepIter, Integer loopIter, PRTLoggedFieldDef[] logged,
			boolean isInput, IData pipe) {
		// Without definitions or a pipeline there is nothing to record.
		if (logged == null || pipe == null) {
			return;
		}
		Integer inputField = isInput ? AuditConstants.INPUT_FIELD_INPUT : AuditConstants.INPUT_FIELD_OUTPUT;
		for (PRTLoggedFieldDef def : logged) {
			String path = def.path != null ? def.path : def.name;
			if (path == null) {
				continue;
			}
			// For "Order/Header/total" docName is "Order/Header" and fieldName is "total"; for
			// "total" slash is -1, so docName is null and fieldName is the whole path.
			int slash = path.lastIndexOf('/');
			String docName = slash < 0 ? null : path.substring(0, slash);
			String fieldName = path.substring(slash + 1);
			Object value = PRTExpressionEval.getFieldUsingPath(pipe, path);
			if (value == null) {
				JL.logGeneral(5, PRTMessageConstants.AL_CUSTNOU0, docName, fieldName, path);
				continue;
			}
			// The match is on a lowercase prefix, so "Number" and "numeric" take the number branch
			// and "DateTime" the date branch; a missing type counts as string.
			String type = def.type != null ? def.type.toLowerCase() : "string";
			String s = null;
			Double n = null;
			Date d = null;
			if (type.startsWith("num")) {
				n = toNumber(value);
				if (n == null) {
					JL.logGeneral(5, PRTMessageConstants.AL_CUSTNOT, path, def.type, value);
					continue;
				}
			}
			else if (type.startsWith("date")) {
				d = toDate(value);
				if (d == null) {
					JL.logGeneral(5, PRTMessageConstants.AL_CUSTNOT, path, def.type, value);
					continue;
				}
			}
			else {
				s = value.toString();
			}
			// The pid is split, so "abc:3" is stored as instance "abc", iteration 3; def.name goes
			// to FIELDALIAS even when a path was used.
			AuditLogging.write(DATA_INS, "PRA_CUSTOMDATA_INS", "PRA_PROCESS_CUSTOMDATA", AuditLogging.getProcessID(pid),
					AuditLogging.getIteration(pid), sid, stepIter, loopIter, inputField,
					AuditConstants.FIELD_VALUE_FLAG_VAL, fieldName, def.name, docName, s, n, d, StorageJDBC.getServerId(),
					new Date());
		}
	}

	private static Double toNumber(Object value) {
		if (value instanceof Number) {
			return Double.valueOf(((Number) value).doubleValue());
		}
		try {
			// Surrounding spaces are removed first, so " 42 " yields 42.0, while "abc" throws and
			// returns null.
			return Double.valueOf(value.toString().trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	private static Date toDate(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		}
		// parse accepts a matching prefix and ignores trailing text, so the date-only pattern
		// comes last to keep time parts from being dropped; a new formatter per call is used
		// because SimpleDateFormat is not thread-safe.
		String[] formats = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
		for (String f : formats) {
			try {
				return new SimpleDateFormat(f).parse(value.toString().trim());
			}
			catch (ParseException e) {
				// try the next format
			}
		}
		return null;
	}
}
