package com.wm.app.prt.timer;

import com.wm.app.b2b.server.Server;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryTimerEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.ModelUtils;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.data.IData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Expiry computation for timeouts. A timeout is a duration in milliseconds, a value read from the
 * pipeline (a Date is the expiry itself, a number or numeric string a duration in ms), or
 * "days:hours:minutes" on a business calendar.
 * <p>
 * Business calendars are defined in config/businessCalendars.cnf of the WmPRT package, per alias:
 * alias.workdays (default MON,TUE,WED,THU,FRI), alias.hours (working hours, default 09:00-17:00)
 * and alias.holidays (yyyy-MM-dd, comma separated). Days count whole working days from the base
 * time; hours and minutes count working time.
 */
public final class TimeoutUtils {

	private static final String CALENDAR_FILE = "businessCalendars.cnf";

	private TimeoutUtils() {
	}

	/**
	 * The expiry of a "relative" step timeout; never null (a step without a duration expires at
	 * once).
	 */
	public static Date computeStepExpiration(IData pipe, BaseStep stepDef) throws ProcessException {
		Date expires = expiry(pipe, stepDef);
		// A step with no timeout defined expires at once.
		return expires != null ? expires : new Date(System.currentTimeMillis());
	}

	/**
	 * The expiry of a boundary timer event, or null when the event defines no timeout.
	 */
	public static Date computeStepExpiration(IData pipe, BoundaryTimerEvent timerEvent) throws ProcessException {
		return expiry(pipe, timerEvent);
	}

	private static Date expiry(IData pipe, BaseStep step) throws ProcessException {
		long now = System.currentTimeMillis();
		// Precedence: pipeline expression, then business timeout, then the fixed duration. Only
		// the first one defined is used.
		if (ModelUtils.neitherNullNorEmpty(step.getStepTimeoutExpression())) {
			return expiryFromPipe(pipe, step.getStepTimeoutExpression(), now);
		}
		if (ModelUtils.neitherNullNorEmpty(step.getStepTimeoutBusiness())) {
			String alias = step.getFrag() != null ? step.getFrag().getBusinessCalendarAlias() : null;
			return computeBusinessExpiration(alias, new Date(now), step.getStepTimeoutBusiness());
		}
		if (step.getStepTimeoutMs() > 0) {
			return new Date(now + step.getStepTimeoutMs());
		}
		return null;
	}

	/**
	 * The expiry given by the pipeline value at path: a Date as it is, a number (or numeric
	 * string) as milliseconds from now.
	 */
	static Date expiryFromPipe(IData pipe, String path, long now) throws ProcessException {
		// A missing pipeline is reported like a missing field.
		Object value = pipe == null ? null : PRTExpressionEval.getFieldUsingPath(pipe, path);
		if (value == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_PT_NO_EXIST, path);
		}
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			// For example, 30000 expires 30 s from now. A negative value gives an expiry already
			// past.
			return new Date(now + ((Number) value).longValue());
		}
		if (value instanceof String) {
			try {
				// " 5000 " is accepted after trimming. "5s" is rejected with the type error below.
				return new Date(now + Long.parseLong(((String) value).trim()));
			}
			catch (NumberFormatException e) {
				// fall through to the error below
			}
		}
		throw new ProcessException(PRTExceptionConstants.EXC_PT_UNKNOWN_TYPE, path);
	}

	/**
	 * Audits the transition a timeout takes, when the model logs transitions.
	 */
	public static void handleLogTransition(ModelIdentifier mid, String pid, QualityOfService qos, Integer stepIter,
			String logSid, PRTTransitionOutputDef timerOutput) throws ProcessException {
		if (timerOutput != null && qos.isLogTransitions()) {
			AuditLogging.logTransition(qos, mid, pid, logSid, BaseStep.getLogSid(timerOutput.targetStepId), stepIter);
		}
	}

	/**
	 * "days:hours:minutes" from base on the calendar alias.
	 */
	static Date computeBusinessExpiration(String calendarAlias, Date base, String timeout) throws ProcessException {
		// For example, "2 : 4 : 30" gives 2 days, 4 hours and 30 minutes. Any other count of parts
		// is rejected.
		String[] parts = timeout == null ? new String[0] : timeout.trim().split("\\s*:\\s*");
		int[] v = new int[3];
		try {
			if (parts.length != 3) {
				throw new NumberFormatException(timeout);
			}
			for (int i = 0; i < 3; i++) {
				v[i] = Integer.parseInt(parts[i]);
				if (v[i] < 0) {
					throw new NumberFormatException(timeout);
				}
			}
		}
		catch (NumberFormatException e) {
			JL.logGeneral(2, PRTMessageConstants.TOU_INVALID_BIZ_TIMEOUT, timeout);
			throw new ProcessException(e, PRTExceptionConstants.EXC_BIZ_CAL_TO_EVAL);
		}
		return computeBusinessCalendarExpiration(calendarAlias, base, v[0], v[1], v[2]);
	}

	/**
	 * Adds days working days, then hours and minutes of working time, to base. Never null.
	 */
	public static Date computeBusinessCalendarExpiration(String calendarAlias, Date base, int days, int hours,
			int minutes) throws ProcessException {
		Properties cal = loadCalendars();
		String prefix = calendarAlias + ".";
		boolean defined = false;
		// An alias counts as defined if any key starts with "alias.", even when all three settings
		// then take their defaults.
		for (String key : cal.stringPropertyNames()) {
			defined |= key.startsWith(prefix);
		}
		if (calendarAlias == null || !defined) {
			JL.logGeneral(2, PRTMessageConstants.TOU_INVALID_BIZ_CAL_ALIAS, calendarAlias);
			throw new ProcessException(PRTExceptionConstants.EXC_BIZ_CAL_FIND, calendarAlias);
		}
		Set<DayOfWeek> workdays = EnumSet.noneOf(DayOfWeek.class);
		Set<LocalDate> holidays = new HashSet<LocalDate>();
		LocalTime start;
		LocalTime end;
		try {
			for (String d : cal.getProperty(prefix + "workdays", "MON,TUE,WED,THU,FRI").split(",")) {
				String day = d.trim().toUpperCase();
				for (DayOfWeek w : DayOfWeek.values()) {
					// Day names match on their first three letters, so "Monday" and "mon" both
					// give MONDAY. Shorter or unknown names are ignored.
					if (day.length() >= 3 && w.name().startsWith(day.substring(0, 3))) {
						workdays.add(w);
					}
				}
			}
			// Hours without "-", or an unparsable time, raise a runtime exception and are reported
			// as a bad calendar.
			String[] hrs = cal.getProperty(prefix + "hours", "09:00-17:00").split("-");
			start = LocalTime.parse(hrs[0].trim());
			end = LocalTime.parse(hrs[1].trim());
			for (String h : cal.getProperty(prefix + "holidays", "").split(",")) {
				if (h.trim().length() > 0) {
					holidays.add(LocalDate.parse(h.trim()));
				}
			}
		}
		catch (RuntimeException e) {
			JL.logGeneral(2, PRTMessageConstants.TOU_INVALID_BIZ_TIMEOUT, calendarAlias + ": " + e.getMessage());
			throw new ProcessException(e, PRTExceptionConstants.EXC_BIZ_CAL_TO_EVAL);
		}
		// Working hours cannot span midnight: start must be before end.
		if (workdays.isEmpty() || !start.isBefore(end) || days < 0 || hours < 0 || minutes < 0) {
			throw new ProcessException(PRTExceptionConstants.EXC_BIZ_CAL_TO_EVAL);
		}

		// Working days and hours are taken in the server's default time zone.
		ZoneId zone = ZoneId.systemDefault();
		LocalDateTime t = LocalDateTime.ofInstant(base.toInstant(), zone);
		// Whole days keep the base time of day. For example, Fri 16:00 plus 1 day is Mon 16:00,
		// and with no hours or minutes that is the result.
		for (int i = 0; i < days; i++) {
			t = t.plusDays(1);
			while (!isWorkday(t.toLocalDate(), workdays, holidays)) {
				t = t.plusDays(1);
			}
		}
		// For example, on 09:00-17:00, Mon 16:00 plus 2 hours uses 60 min on Monday and 60 on
		// Tuesday, giving Tue 10:00.
		long remaining = hours * 60L + minutes;
		while (remaining > 0) {
			if (!isWorkday(t.toLocalDate(), workdays, holidays) || !t.toLocalTime().isBefore(end)) {
				t = t.toLocalDate().plusDays(1).atTime(start);
				continue;
			}
			if (t.toLocalTime().isBefore(start)) {
				t = t.toLocalDate().atTime(start);
			}
			long left = java.time.Duration.between(t.toLocalTime(), end).toMinutes();
			// Running exactly to the end gives end itself, for instance 17:00, not the next
			// morning.
			if (remaining <= left) {
				t = t.plusMinutes(remaining);
				remaining = 0;
			}
			else {
				remaining -= left;
				t = t.toLocalDate().plusDays(1).atTime(start);
			}
		}
		return Date.from(t.atZone(zone).toInstant());
	}

	private static boolean isWorkday(LocalDate day, Set<DayOfWeek> workdays, Set<LocalDate> holidays) {
		return workdays.contains(day.getDayOfWeek()) && !holidays.contains(day);
	}

	private static Properties loadCalendars() {
		Properties p = new Properties();
		File file = new File(Server.getResources().getPackageConfigDir("WmPRT"), CALENDAR_FILE);
		// Without the file every alias is undefined, so every business timeout fails. A read error
		// leaves what was loaded.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			}
			catch (IOException e) {
				JL.logGeneral(2, PRTMessageConstants.TOU_INVALID_BIZ_TIMEOUT, file + ": " + e.getMessage());
			}
		}
		return p;
	}
}
