/*
 * Starts the test host, checks that the process table exists and that each event type in
 * PRTConstants.EVT_PROTOBUF_DOCTYPES is either not loaded or not marked protobuf, then drives
 * wm.prt.admin:configSettings through a read, a save and a reset. The settings steps share server
 * state and must run in this order: an edit of cleanInterval to 1200 is read back, and a blank
 * dbRetries comes back as 360.
 */
package wm.prt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.TestHost;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

/** The start: WmPRT loads in the host, its startup builds the schema, and its settings service works. */
class AdminTest {

	@Test
	void startupBuildsSchemaAndSettingsReadBackWhatWasSaved() throws Exception {
		TestHost.start();
		try (Connection c = TestHost.db(); ResultSet rs = c.getMetaData().getTables(null, null, "wmprocessdefinition", null)) {
			assertTrue(rs.next(), "Migrate created the process table");
		}
		// A type missing from the namespace passes; only a loaded record marked protobuf fails.
		for (String type : PRTConstants.EVT_PROTOBUF_DOCTYPES) {
			NSRecord record = (NSRecord) Namespace.current().getNode(NSName.create(type));
			assertTrue(record == null || !record.isProtobuf(), type + " is not sent with protobuf over a local alias");
		}
		TestHost.invoke("wm.prt.admin:configSettings", TestHost.pipe());
		TestHost.invoke("wm.prt.admin:configSettings", TestHost.pipe("edit", "true", "cleanInterval", "1200"));
		IData read = TestHost.invoke("wm.prt.admin:configSettings", TestHost.pipe());
		assertEquals("1200", IDataUtil.getString(read.getCursor(), "cleanInterval"));
		assertEquals("360", IDataUtil.getString(read.getCursor(), "dbRetries"), "a blank form value saves its default");

		// With edit set to false the returned pipeline already shows the default of 600, and the
		// read after it shows the reset was stored.
		IData reset = TestHost.invoke("wm.prt.admin:configSettings", TestHost.pipe("edit", "false"));
		assertEquals("600", IDataUtil.getString(reset.getCursor(), "cleanInterval"));
		read = TestHost.invoke("wm.prt.admin:configSettings", TestHost.pipe());
		assertEquals("600", IDataUtil.getString(read.getCursor(), "cleanInterval"));
	}
}
