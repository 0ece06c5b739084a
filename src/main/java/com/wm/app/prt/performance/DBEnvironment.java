/*
 * Describes one JDBC connection pool by alias, URL, user, driver alias, driver class and reporting
 * server, and is built by EnvironmentCollector or decoded from an IData. format gives the values
 * under display labels for a report. getIData and setIData round-trip them under camelCase keys.
 * exportToCSV writes a whole collection as one CSV file through PerformanceData.
 */
package com.wm.app.prt.performance;

import com.wm.app.prt.ProcessException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * The JDBC pool an engine used during a collection. The password is never recorded.
 */
public class DBEnvironment implements IDataCodable {

    private String poolName;
    private String url;
    private String user;
    private String driverAlias;
    private String driverClass;
    private String serverId;

    public DBEnvironment() {
    }

    public DBEnvironment(String poolName, String url, String user, String driverAlias, String driverClass, String serverId) {
        this.poolName = poolName;
        this.url = url;
        this.user = user;
        this.driverAlias = driverAlias;
        this.driverClass = driverClass;
        this.serverId = serverId;
    }

    public String getPoolName() {
        return poolName;
    }

    /**
     * Each insertAfter places its entry after the previous one and moves the cursor there, so the
     * labels keep this order; the pool name is left out of the display.
     */
    public IData format() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        c.insertAfter("URL", url);
        c.insertAfter("User", user);
        c.insertAfter("Driver Alias", driverAlias);
        c.insertAfter("Driver Class", driverClass);
        c.insertAfter("Server", serverId);
        c.destroy();
        return data;
    }

    public IData getIData() {
        return IDataFactory.create(new Object[][]{
                {"poolName", poolName}, {"url", url}, {"user", user},
                {"driverAlias", driverAlias}, {"driverClass", driverClass}, {"serverId", serverId}});
    }

    /**
     * Every field is overwritten, so a key missing from the input leaves its field null instead of
     * keeping the old value.
     */
    public void setIData(IData data) {
        IDataCursor c = data.getCursor();
        poolName = IDataUtil.getString(c, "poolName");
        url = IDataUtil.getString(c, "url");
        user = IDataUtil.getString(c, "user");
        driverAlias = IDataUtil.getString(c, "driverAlias");
        driverClass = IDataUtil.getString(c, "driverClass");
        serverId = IDataUtil.getString(c, "serverId");
        c.destroy();
    }

    /**
     * Writes one line per element in iteration order under a fixed header whose columns match the
     * csv arguments; every element must be a DBEnvironment or the cast throws ClassCastException.
     */
    public static void exportToCSV(String fileName, String baseDir, Collection envs) throws ProcessException, IOException {
        StringBuilder rows = new StringBuilder();
        Iterator iter = envs.iterator();
        while (iter.hasNext()) {
            DBEnvironment e = (DBEnvironment) iter.next();
            rows.append(PerformanceData.csv(e.poolName, e.url, e.user, e.driverAlias, e.driverClass, e.serverId)).append('\n');
        }
        PerformanceData.writeCSV(fileName, baseDir, "Pool,URL,User,Driver Alias,Driver Class,Server", rows.toString());
    }
}
