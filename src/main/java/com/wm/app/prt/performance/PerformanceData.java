package com.wm.app.prt.performance;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.util.FileUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * One timed interval: a start and an end. A record may hold only one of the two while the
 * other half has not been seen (a running item, or an end whose start was not collected).
 * Base of the model, step and database records.
 */
public class PerformanceData implements Cloneable, IDataCodable {

    /**
     * Dates in the CSV use this pattern, to the millisecond. Example: 2:05:09.007 pm prints as
     * 14:05:09.007.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private Date startTime;
    private Date endTime;

    public PerformanceData() {
    }

    public PerformanceData(Date startTime, Date endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * Elapsed milliseconds from start to end; 0 while either is missing.
     */
    public long computeTime() {
        if (startTime == null || endTime == null) {
            return 0;
        }
        // Example: a start at 1000 ms and an end at 1250 ms give 250.
        return endTime.getTime() - startTime.getTime();
    }

    public Object clone() throws CloneNotSupportedException {
        // Shallow copy: the clone and the original share the same Date objects. setEndTime
        // replaces a reference, so it does not affect the other copy.
        return super.clone();
    }

    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        c.insertAfter("startTime", startTime);
        c.insertAfter("endTime", endTime);
        c.destroy();
        return data;
    }

    public void setIData(IData data) {
        IDataCursor c = data.getCursor();
        // Each value must be a Date or absent; any other type throws ClassCastException.
        startTime = (Date) IDataUtil.get(c, "startTime");
        endTime = (Date) IDataUtil.get(c, "endTime");
        c.destroy();
    }

    public static PerformanceData[] toArray(Collection records) {
        // Every element must be a PerformanceData; any other type makes toArray throw
        // ArrayStoreException.
        return (PerformanceData[]) records.toArray(new PerformanceData[0]);
    }

    /** Column names of this kind of record, comma separated. */
    protected String csvHeader() {
        return "Start,End,Time (ms)";
    }

    /** This record as one CSV line, in the order of {@link #csvHeader()}. */
    protected String csvRow() {
        return csv(formatDate(startTime), formatDate(endTime), computeTime());
    }

    /**
     * Writes the records to a new CSV file inside baseDir. The header is taken from the first
     * record, so every record of one call should be of one kind.
     */
    public static void exportToCSV(String fileName, String baseDir, Collection records) throws ProcessException, IOException {
        String header = null;
        StringBuilder rows = new StringBuilder();
        Iterator iter = records.iterator();
        while (iter.hasNext()) {
            PerformanceData record = (PerformanceData) iter.next();
            // With an empty collection the header stays null, so the file is created with neither
            // a header nor rows.
            if (header == null) {
                header = record.csvHeader();
            }
            rows.append(record.csvRow()).append('\n');
        }
        writeCSV(fileName, baseDir, header, rows.toString());
    }

    /**
     * Creates fileName, which must lie inside baseDir and must not exist yet, and writes the
     * header line (if any) and the rows into it.
     */
    static void writeCSV(String fileName, String baseDir, String header, String rows) throws ProcessException, IOException {
        FileUtils.validateFile(fileName, baseDir, true);
        // Validation runs before the FileWriter is opened, because opening it creates or truncates
        // the file.
        PrintWriter out = new PrintWriter(new FileWriter(new File(fileName)));
        try {
            if (header != null) {
                out.print(header);
                out.print('\n');
            }
            out.print(rows);
        } finally {
            // Closing in finally releases the file even if writing fails. PrintWriter reports
            // write errors only through checkError.
            out.close();
        }
    }

    /** Joins the values into one CSV line, quoting those that need it. */
    static String csv(Object... values) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                line.append(',');
            }
            // A null value becomes an empty field.
            String v = values[i] == null ? "" : values[i].toString();
            // A value containing a comma, a quote or a newline is enclosed in quotes, with inner
            // quotes doubled. Example: a"b,c becomes "a""b,c".
            if (v.indexOf(',') >= 0 || v.indexOf('"') >= 0 || v.indexOf('\n') >= 0) {
                v = '"' + v.replace("\"", "\"\"") + '"';
            }
            line.append(v);
        }
        return line.toString();
    }

    static String formatDate(Date date) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        return date == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(date);
    }
}
