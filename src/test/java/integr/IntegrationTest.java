/*
 * Drives the messaging, document exchange, task and case services through TestHost and checks what
 * they return, what the integr.steps services recorded and which rows the engine and audit tables
 * hold. Each test starts its instances by sending a message, publishing a start document or
 * handing over a bizdoc. It then polls with TestHost.await until the recorded steps or table
 * statuses settle. Keys, conversation ids and message texts all end in RUN, so the shared maps and
 * tables, which keep entries from other tests and earlier runs, only match this run's own entries.
 * The helpers out and rec read single fields and nested records of an output pipeline.
 */
package integr;

import static com.wm.app.prt.TestHost.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.TestHost;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The messaging, document exchange, task and case integrations, on the models of the JobIntegr
 * package: int.tn (a purchase order starts it, its acknowledgement continues it), int.task (a
 * task step handed to the task engine) and int.case (a case user task).
 */
class IntegrationTest {

	/**
	 * Current time in milliseconds written in base 36, for example 1000000 gives "lfls"; appended
	 * to every key and conversation id so that values left by earlier runs never collide with this
	 * run's.
	 */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

	/**
	 * Builds the input from alternating key and value arguments and returns the service's output
	 * pipeline.
	 */
	private static IData call(String svc, Object... kv) throws Exception {
		return TestHost.invoke(svc, TestHost.pipe(kv));
	}

	/**
	 * Reads one top-level field through its own cursor, which is destroyed before returning; an
	 * absent key yields null.
	 */
	private static Object out(IData pipe, String key) {
		IDataCursor c = pipe.getCursor();
		Object v = IDataUtil.get(c, key);
		c.destroy();
		return v;
	}

	/**
	 * Follows the keys in order through nested records; rec(s1, "ProcessData", "Roles", "Buyer")
	 * returns s1's ProcessData, then its Roles, then its Buyer record. An empty path returns the
	 * pipeline itself, and a missing key returns null.
	 */
	private static IData rec(IData pipe, String... path) {
		for (String k : path)
			pipe = (IData) out(pipe, k);
		return pipe;
	}

	/** The audited statuses of the instance (1 started, 2 completed, 4 failed). */
	private static List<String> audit(String pid) {
		// Ordered by audit time, so an instance that started and then failed reads ["1", "4"].
		return rows("select STATUS from PRA_PROCESS where INSTANCEID = ? order by AUDITTIME", pid);
	}

	/** The engine status of the instance (1 running, 3 failed, 5 completed), or null. */
	private static String status(String pid) {
		// The engine table keys an instance by its id plus iteration, so callers pass the bare id
		// and ":1" is added here. No row, as after deleteByCID, gives null.
		List<String> r = rows("select STATUS from PRTPROCESS where INSTANCEID = ?", pid + ":1");
		return r.isEmpty() ? null : r.get(0);
	}

	private static boolean ran(String pid, String sid) {
		// A null id, as when the instance has not recorded its first step yet, is false rather
		// than an error, so await keeps polling; the empty map covers an id with no steps recorded
		// so far.
		return pid != null && steps.ran.getOrDefault(pid, Map.of()).containsKey(sid);
	}

	/**
	 * The document id is the type, a dash and the conversation id, for example "intPO-c1-x" for
	 * type intPO and conversation "c1-x"; conv may be null to test the rejection of a bizdoc
	 * without conversation.
	 */
	private static BizDocEnvelope bizdoc(String type, String sender, String receiver, String conv) {
		return new BizDocEnvelope(new BizDocType(type, type), type + "-" + conv, sender, receiver, conv,
				TestHost.pipe("amount", "100"));
	}

	/**
	 * The envelope object is put into the pipeline next to the caller's fields and passed to
	 * handleBizDoc as is.
	 */
	private static IData handle(BizDocEnvelope doc, Object... kv) throws Exception {
		IData p = TestHost.pipe(kv);
		IDataCursor c = p.getCursor();
		IDataUtil.put(c, "bizdoc", doc);
		c.destroy();
		return TestHost.invoke("pub.prt.tn:handleBizDoc", p);
	}

	/** Starts an instance of int.task or int.case and returns its id once it waits in its second step. */
	private static String start(String docType, String key, String waitStep) throws Exception {
		// The key is read back from steps.pids, which is empty until the instance has run its
		// first step, so the await waits for the pid first and then for waitStep.
		TestHost.publish(docType, TestHost.pipe("key", key));
		assertTrue(TestHost.await(() -> ran(steps.pids.get(key), waitStep)), key + " reached " + waitStep);
		return steps.pids.get(key);
	}

	// ------------------------------------------------------------------ messaging

	@Test
	void jmsSendPutsMessagesOnQueuesAndTopicsForTheirTriggers() throws Exception {
		// The first send also checks that the reply carries the message id and timestamp.
		IData sent = call("pub.prt.jms:send", "destinationName", "int.queue", "destinationType", "QUEUE",
				"data", TestHost.pipe("text", "q1-" + RUN));
		assertNotNull(out(sent, "JMSMessageID"));
		assertNotNull(out(sent, "JMSTimestamp"));
		call("pub.prt.jms:send", "destinationName", "int.queue", "destinationType", "QUEUE", "data", TestHost.pipe("text", "q2-" + RUN));
		// the topic reaches both triggers; B's filter takes only the message that names int.docs:Note
		call("pub.prt.jms:send", "destinationName", "int.topic", "destinationType", "TOPIC", "documentType", "int.docs:Note",
				"data", TestHost.pipe("text", "t1-" + RUN));
		call("pub.prt.jms:send", "destinationName", "int.topic", "destinationType", "TOPIC", "data", TestHost.pipe("text", "t2-" + RUN));
		// t1 names int.docs:Note, so both topic triggers get it; t2 names no document type, so
		// only topicA does.
		List<String> want = List.of("int.jms:topicA t1-" + RUN, "int.jms:topicB t1-" + RUN, "int.jms:topicA t2-" + RUN);
		assertTrue(TestHost.await(() -> steps.received.containsAll(want)), steps.received.toString());
		// Both queue messages of this run must arrive before their trigger names are compared
		// below.
		assertTrue(TestHost.await(() -> steps.received.stream().filter(r -> r.endsWith("-" + RUN) && r.contains("queue")).count() == 2));
		// Sorted trigger names of the two queue messages; getting queueA and queueB, not one name
		// twice, shows the messages were split between the triggers.
		List<String> queue = steps.received.stream().filter(r -> r.contains("queue") && r.endsWith("-" + RUN)).map(r -> r.split(" ")[0]).sorted().toList();
		assertEquals(List.of("int.jms:queueA", "int.jms:queueB"), queue, "a queue hands its messages to its triggers in turn");
		assertTrue(steps.received.stream().noneMatch(r -> r.equals("int.jms:topicB t2-" + RUN)));
	}

	@Test
	void jmsSendPassesAGivenAliasOnAndFailsWithoutDestination() throws Exception {
		// An empty alias is passed on to the send and fails there with a message that names the
		// alias; with no destination the send fails before that.
		ServiceException e = assertThrows(ServiceException.class, () -> call("pub.prt.jms:send", "connectionAliasName", "",
				"destinationName", "int.queue", "data", TestHost.pipe("text", "never")));
		assertTrue(e.getMessage().contains("alias"), e.getMessage());
		e = assertThrows(ServiceException.class, () -> call("pub.prt.jms:send", "data", TestHost.pipe("text", "nowhere")));
		assertTrue(e.getMessage().contains("No destination"), e.getMessage());
	}

	// ------------------------------------------------------------------ document exchange

	@Test
	void bizDocsStartAndContinueTheInstancesOfTheirConversations() throws Exception {
		String c1 = "c1-" + RUN, c2 = "c2-" + RUN;
		BizDocEnvelope po1 = bizdoc("intPO", "buyer1", "seller", c1);
		// handleBizDoc returns the instance id with its iteration after a colon; the bare id
		// before it keys steps.ran and status.
		String p1 = (String) out(handle(po1, "prtIgnoreDocument", "false"), "ProcessInstanceID");
		String p2 = (String) out(handle(bizdoc("intPO", "buyer2", "seller", c2), "prtIgnoreDocument", "false"), "ProcessInstanceID");
		String pid1 = p1.substring(0, p1.indexOf(':'));
		IData s1 = steps.ran.get(pid1).get("S1");
		// S1 sees the internal id of the purchase order under PO, the sender as Buyer and the
		// receiver as Seller, with the Buyer's DocumentID taken from the envelope.
		assertEquals(po1.getInternalId(), out(s1, "PO"));
		assertEquals("buyer1", out(rec(s1, "ProcessData", "Roles", "Buyer"), "PartnerID"));
		assertEquals("intPO-" + c1, out(rec(s1, "ProcessData", "Roles", "Buyer"), "DocumentID"));
		assertEquals("seller", out(rec(s1, "ProcessData", "Roles", "Seller"), "PartnerID"));
		// The lookup by conversation returns the same id with iteration that handleBizDoc
		// returned.
		assertEquals(p2, out(call("pub.prt.tn:getPIDforCID", "ConversationID", c2), "ProcessInstanceID"));
		// Status 1 is running: S2 cannot run before an acknowledgement arrives.
		assertEquals("1", status(pid1), "S2 waits for the acknowledgement");

		// the acknowledgements continue their own instances, the second one first
		String pid2 = p2.substring(0, p2.indexOf(':'));
		// Handling the acknowledgement returns the existing instance id p2, so it continued that
		// instance and did not start a new one.
		assertEquals(p2, out(handle(bizdoc("intAck", "seller", "buyer2", c2), "prtIgnoreDocument", "false"), "ProcessInstanceID"));
		BizDocEnvelope ack1 = bizdoc("intAck", "seller", "buyer1", c1);
		handle(ack1, "prtIgnoreDocument", "false");
		assertTrue(TestHost.await(() -> ran(pid1, "S2") && ran(pid2, "S2")));
		// S2 receives the acknowledgement's internal id under Ack.
		assertEquals(ack1.getInternalId(), out(steps.ran.get(pid1).get("S2"), "Ack"));
		assertTrue(TestHost.await(() -> "5".equals(status(pid1)) && "5".equals(status(pid2))));
	}

	@Test
	void conversationIdsMapLookUpAndDeleteTheirInstances() throws Exception {
		String conv = "c3-" + RUN;
		String pid = (String) out(handle(bizdoc("intPO", "buyer3", "seller", conv), "prtIgnoreDocument", "false"), "ProcessInstanceID");
		// Handled without prtIgnoreDocument, which still starts an instance; its id serves as the
		// second target for the alias mapping.
		String other = (String) out(handle(bizdoc("intPO", "buyer3", "seller", "c3b-" + RUN)), "ProcessInstanceID");
		String bare = pid.substring(0, pid.indexOf(':'));
		// The mapping takes the bare id; a second mapping of the same alias to another instance
		// answers false and leaves the first in place.
		assertEquals("true", out(call("pub.prt.tn:mapCIDtoPID", "ConversationID", "alias-" + conv, "ProcessInstanceID", bare), "success"));
		assertEquals("false", out(call("pub.prt.tn:mapCIDtoPID", "ConversationID", "alias-" + conv, "ProcessInstanceID",
				other.substring(0, other.indexOf(':'))), "success"), "a mapped conversation keeps its instance");
		IData found = call("pub.prt.tn:getPIDforCID", "ConversationID", "alias-" + conv);
		assertEquals(pid, out(found, "ProcessInstanceID"));
		// The lookup output holds the instance id but no MappingType field.
		assertNull(out(found, "MappingType"), "the lookup keys are removed");
		// The other lookup service returns every instance of the conversation as an array, here
		// exactly one.
		assertArrayEquals(new String[] { pid }, (String[]) out(call("wm.prt.tn:getPidFromCid", "cid", conv), "pids"));

		// Deleting returns success without an instance id, and afterwards the engine row is gone
		// and the conversation no longer maps.
		IData deleted = call("pub.prt.tn:deleteByCID", "ConversationID", conv);
		assertEquals("true", out(deleted, "success"));
		assertNull(out(deleted, "ProcessInstanceID"));
		assertNull(status(bare));
		assertEquals("false", out(call("pub.prt.tn:getPIDforCID", "ConversationID", conv), "success"));
		// A second delete of the same conversation finds no instance and throws.
		ServiceException e = assertThrows(ServiceException.class, () -> call("pub.prt.tn:deleteByCID", "ConversationID", conv));
		assertTrue(e.getMessage().contains("Could not get process ID from conversation ID"), e.getMessage());
		assertThrows(ServiceException.class, () -> call("pub.prt.tn:getPIDforCID"));
	}

	@Test
	void handleBizDocIgnoresStoresAndRejectsAsTheCallerAsks() throws Exception {
		BizDocEnvelope ignored = bizdoc("intPO", "buyer4", "seller", "c4-" + RUN);
		// With prtIgnoreDocument true no instance starts and the conversation is not mapped.
		IData out = handle(ignored, "prtIgnoreDocument", "true");
		assertNull(out(out, "ProcessInstanceID"));
		assertEquals("false", out(call("pub.prt.tn:getPIDforCID", "ConversationID", "c4-" + RUN), "success"));

		// stored only when the pre-routing flags ask for it
		BizDocEnvelope plain = bizdoc("intPO", "buyer5", "seller", "c5-" + RUN);
		// Without pre-routing flags the document is not put into the store; with flags the store
		// keeps this very envelope object, checked by identity.
		handle(plain);
		assertNull(BizDocStore.getDocument(plain.getInternalId()));
		BizDocEnvelope kept = bizdoc("intPO", "buyer6", "seller", "c6-" + RUN);
		handle(kept, "flags", new PreRoutingFlags());
		assertTrue(BizDocStore.getDocument(kept.getInternalId()) == kept);

		// A bizdoc with a null conversation id is rejected.
		ServiceException e = assertThrows(ServiceException.class, () -> handle(bizdoc("intPO", "b", "s", null)));
		assertTrue(e.getMessage().contains("No ConversationID"), e.getMessage());
		// Forcing int.case, which has no step that starts on intPO, fails with a message about
		// starting the process and leaves no conversation mapping.
		e = assertThrows(ServiceException.class, () -> handle(bizdoc("intPO", "b", "s", "c7-" + RUN), "ProcessModelID", "int.case"));
		assertTrue(e.getMessage().contains("start process"), e.getMessage());
		assertEquals("false", out(call("pub.prt.tn:getPIDforCID", "ConversationID", "c7-" + RUN), "success"));
		// Without any bizdoc in the pipeline handleBizDoc throws.
		assertThrows(ServiceException.class, () -> call("pub.prt.tn:handleBizDoc", "prtIgnoreDocument", "false"));
	}

	@Test
	void documentsNoModelTakesGoToTheUnhandledDocumentServices() throws Exception {
		// Three adds with one duplicate: the list keeps the two distinct names in the order first
		// added. The second name is the one the assertion at 421 calls the failing service.
		call("wm.prt.tn:addUnhandledDocService", "service", "integr.steps:unhandledDoc");
		call("wm.prt.tn:addUnhandledDocService", "service", "integr.steps:missing");
		call("wm.prt.tn:addUnhandledDocService", "service", "integr.steps:unhandledDoc");
		assertArrayEquals(new String[] { "integr.steps:unhandledDoc", "integr.steps:missing" },
				(String[]) out(call("wm.prt.tn:listUnhandledDocServices"), "services"));
		// The finally block removes both services even when an assertion fails, so other tests
		// meet an empty list.
		try {
			// a type no model knows, and an acknowledgement of a conversation no instance runs
			BizDocEnvelope invoice = bizdoc("intInvoice", "b", "s", "c8-" + RUN);
			BizDocEnvelope ack = bizdoc("intAck", "s", "b", "c9-" + RUN);
			// The invoice type matches no model and the acknowledgement names a conversation with
			// no instance, so neither starts or continues anything.
			assertNull(out(handle(invoice), "ProcessInstanceID"));
			assertNull(out(handle(ack), "ProcessInstanceID"));
			// Entries are recorded as the conversation id, a space and the internal id.
			assertTrue(steps.unhandled.containsAll(List.of("c8-" + RUN + " " + invoice.getInternalId(), "c9-" + RUN + " " + ack.getInternalId())),
					"the failing service does not keep the others from the document");
			assertEquals("false", out(call("pub.prt.tn:getPIDforCID", "ConversationID", "c9-" + RUN), "success"));
		} finally {
			call("wm.prt.tn:removeUnhandledDocService", "service", "integr.steps:missing");
			call("wm.prt.tn:removeUnhandledDocService", "service", "integr.steps:unhandledDoc");
		}
		assertArrayEquals(new String[0], (String[]) out(call("wm.prt.tn:listUnhandledDocServices"), "services"));
		assertThrows(ServiceException.class, () -> call("wm.prt.tn:addUnhandledDocService"));
	}

	@Test
	void matchBizDocNamesTheModelAndTrackOrTellsWhyNot() throws Exception {
		// A purchase order matches int.tn as a start step, which opens one track.
		IData start = call("pub.prt.tn:matchBizDoc", "bizdoc", bizdoc("intPO", "b", "s", "m1-" + RUN));
		assertEquals("int.tn", out(start, "modelId"));
		assertEquals(1, out(start, "trackCount"));
		// a model named by its id is matched in whichever version it has (int.tn is version 2)
		IData cont = call("pub.prt.tn:matchBizDoc", "bizdoc", bizdoc("intAck", "s", "b", "m2-" + RUN), "useThisMid", "int.tn");
		assertEquals(0, out(cont, "trackCount"), "a step that continues an instance starts no track");
		// With requireStart an acknowledgement matches no model and the reply explains why.
		IData notStart = call("pub.prt.tn:matchBizDoc", "bizdoc", bizdoc("intAck", "s", "b", "m3-" + RUN), "requireStart", "true");
		assertNull(out(notStart, "modelId"));
		assertTrue(((String) out(notStart, "errorMessage")).contains("start process"));
		// Naming int.case for a purchase order yields an error naming the bizdoc type.
		IData other = call("pub.prt.tn:matchBizDoc", "bizdoc", bizdoc("intPO", "b", "s", "m4-" + RUN), "useThisMid", "int.case");
		assertTrue(((String) out(other, "errorMessage")).contains("no step in this model for a bizdoc of type intPO"));
	}

	@Test
	void pipelinesConvertBetweenProcessAndConversationLayoutAndRolesAreRead() throws Exception {
		IData roles = TestHost.pipe("Buyer", TestHost.pipe("PartnerID", "b1"), "Seller", TestHost.pipe("PartnerID", "s1"));
		// Input in process layout: conversation, partner and user properties at the top, roles and
		// bizdocs inside ProcessData.
		IData pipe = TestHost.pipe("ConversationID", "conv", "PartnerID", "b1", "UserProperties", TestHost.pipe("k", "v"),
				"ProcessData", TestHost.pipe("Roles", roles, "BizDocs", TestHost.pipe("PO", "id1"), "ProcessInstanceID", "P1"));
		// The conversation layout moves the conversation id into PRTCMInternal.id and turns the
		// roles record into an array of roleName and roleInfo entries; index 1 is Seller, the
		// second role in the input.
		IData cm = TestHost.invoke("wm.prt.tn:convertToCMPipe", pipe);
		IData priv = rec(cm, "PRTCMInternal");
		assertEquals("conv", out(priv, "id"));
		assertNull(out(cm, "ConversationID"));
		IData[] list = (IData[]) out(priv, "roles");
		assertEquals("Seller", out(list[1], "roleName"));
		assertEquals("s1", out(rec(list[1], "roleInfo"), "PartnerID"));
		assertEquals("id1", out(rec(priv, "documents"), "PO"));

		// Converting back empties PRTCMInternal, so the record itself is dropped, and restores the
		// conversation id, user properties, roles and instance id.
		IData back = TestHost.invoke("wm.prt.tn:convertToPRTPipe", cm);
		assertNull(out(back, "PRTCMInternal"), "nothing else was in the conversation record");
		assertEquals("conv", out(back, "ConversationID"));
		assertEquals("v", out(rec(back, "UserProperties"), "k"));
		assertEquals("b1", out(rec(back, "ProcessData", "Roles", "Buyer"), "PartnerID"));
		assertEquals("P1", out(rec(back, "ProcessData"), "ProcessInstanceID"));

		// getRoleInfo finds a role in ProcessData.Roles; an unknown role gives null, and a call
		// without ProcessData throws.
		assertEquals("s1", out(rec(call("pub.prt.tn:getRoleInfo", "roleName", "Seller", "ProcessData", rec(back, "ProcessData")),
				"roleInfo"), "PartnerID"));
		IData none = call("pub.prt.tn:getRoleInfo", "roleName", "Auditor", "ProcessData", TestHost.pipe("Roles", roles));
		assertNull(out(none, "roleInfo"));
		assertThrows(ServiceException.class, () -> call("pub.prt.tn:getRoleInfo", "roleName", "Buyer"));
	}

	// ------------------------------------------------------------------ task engine

	private static IData callback(String key, String status) {
		// CallbackData is what the task step left in steps.tasks under the key; TaskData carries
		// "done-" plus the key, for example "done-t1-lfls", which the step after the task reads.
		return TestHost.pipe("CallbackData", steps.tasks.get(key), "TaskCompletionInfo", TestHost.pipe("status", status),
				"TaskData", TestHost.pipe("result", "done-" + key));
	}

	@Test
	void taskCallbacksContinueTheInstancesAtTheirTaskSteps() throws Exception {
		String k1 = "t1-" + RUN, k2 = "t2-" + RUN;
		// Both instances wait in PRETDE_T1, before the task step itself completes.
		String p1 = start("int.docs:TaskStart", k1, "PRETDE_T1");
		String p2 = start("int.docs:TaskStart", k2, "PRETDE_T1");
		assertEquals("1", status(p1), "the instance waits for its task");
		// The callbacks come in reverse start order, and each still continues its own instance.
		TestHost.invoke("wm.prt.tde:tdeCallback", callback(k2, "completed"));
		TestHost.invoke("wm.prt.tde:tdeCallback", callback(k1, "completed"));
		assertTrue(TestHost.await(() -> ran(p1, "POSTTDE_T1") && ran(p2, "POSTTDE_T1")));
		IData post = steps.ran.get(p1).get("POSTTDE_T1");
		assertEquals("done-" + k1, out(rec(post, "TaskData"), "result"));
		// The step after the task sees the pipeline saved before the task, with Start and
		// ProcessData, plus the returned TaskData, but no CallbackData.
		assertEquals(k1, out(rec(post, "Start"), "key"), "the pipeline saved before the task comes back");
		assertEquals(p1, out(rec(post, "ProcessData"), "ProcessInstanceID"));
		assertNull(out(post, "CallbackData"));
		assertTrue(TestHost.await(() -> "5".equals(status(p1)) && "5".equals(status(p2))));
	}

	@Test
	void taskCallbacksOfEndedInstancesAreDroppedAndFailedTasksFailTheStep() throws Exception {
		String k = "t3-" + RUN;
		String pid = start("int.docs:TaskStart", k, "PRETDE_T1");
		// An error status fails the step; audit status 4 on the instance shows it.
		TestHost.invoke("wm.prt.tde:tdeCallback", callback(k, "error"));
		assertTrue(TestHost.await(() -> audit(pid).contains("4")), "a task that reports an error fails its step");
		// Step T1's audit rows in time order: 1 and 2, then 1 and 4 ending in failure.
		assertEquals(List.of("1", "2", "1", "4"), rows("select STATUS from PRA_PROCESS_STEP where INSTANCEID = ? and STEPID = 'T1' order by AUDITTIME", pid));

		IData late = callback(k, "completed");
		TestHost.invoke("wm.prt.tde:tdeCallback", late);
		// The pause gives a late callback time to restart the step; the audit must still read
		// started then failed only.
		Thread.sleep(300); // a restart, were one sent, would run the step again by now
		assertEquals(List.of("1", "4"), audit(pid), "the callback of an instance that no longer runs is dropped");
		// A callback without CallbackData throws.
		assertThrows(ServiceException.class, () -> call("wm.prt.tde:tdeCallback", "TaskData", TestHost.pipe()));
	}

	// ------------------------------------------------------------------ case management

	/** Publishes the case server's answer to the last case request of key. */
	private static void respond(String key, String status, String recordId, String errorCode) throws Exception {
		// errorCode null stands for no error; the error message is always the same text, for
		// example with code E42.
		TestHost.invoke("integr.steps:caseRespond", TestHost.pipe("key", key, "status", status, "caseRecordId", recordId,
				"errorCode", errorCode, "errorMessage", "no such case type"));
	}

	@Test
	void caseStepsQueueCasesAndCaseResponsesContinueTheirInstances() throws Exception {
		String k1 = "k1-" + RUN, k2 = "k2-" + RUN;
		String p1 = start("int.docs:CaseStart", k1, "C1");
		String p2 = start("int.docs:CaseStart", k2, "C1");
		// Each instance has queued exactly one case request before the request is inspected.
		assertTrue(TestHost.await(() -> caseCount(k1) == 1 && caseCount(k2) == 1));
		IData req = steps.findCases(k1).get(0);
		// The request names the instance, the step C1 and the case type intClaim.
		assertEquals(p1, out(req, "processInstanceId"));
		assertEquals("C1", out(req, "processStepId"));
		assertEquals("intClaim", out(req, "caseTypeId"));

		respond(k1, "NEW", "R1-" + RUN, null);
		respond(k2, "NEW", "R2-" + RUN, null);
		// A NEW response stores the case record id as the external id of step C1.
		assertTrue(TestHost.await(() -> !externalIds(p1).isEmpty() && !externalIds(p2).isEmpty()));
		assertEquals(List.of("R1-" + RUN), externalIds(p1));
		assertEquals("1", status(p1), "a created case leaves the instance waiting");

		// A TERMINATED response ends only its own instance; the other keeps waiting until its own
		// case ends.
		respond(k1, "TERMINATED", "R1-" + RUN, null);
		assertTrue(TestHost.await(() -> "5".equals(status(p1))), "the ended case continues the instance to its end");
		assertEquals("1", status(p2));
		respond(k2, "TERMINATED", "R2-" + RUN, null);
		assertTrue(TestHost.await(() -> "5".equals(status(p2))));
	}

	/**
	 * A failing lookup counts as -1, which never equals the expected count, so await keeps polling
	 * instead of failing at once.
	 */
	private static int caseCount(String key) {
		try {
			return steps.findCases(key).size();
		} catch (Exception e) {
			return -1;
		}
	}

	private static List<String> externalIds(String pid) {
		// Only C1 step rows that carry an external id.
		return rows("select EXTERNALID from PRA_PROCESS_STEP where INSTANCEID = ? and STEPID = 'C1' and EXTERNALID is not null", pid);
	}

	@Test
	void caseErrorsFailTheInstanceAndResponsesOfUnknownInstancesAreDropped() throws Exception {
		String k = "k3-" + RUN;
		String pid = start("int.docs:CaseStart", k, "C1");
		assertTrue(TestHost.await(() -> caseCount(k) == 1));
		// A NEW response with error code E42 fails both the instance and step C1.
		respond(k, "NEW", "R3-" + RUN, "E42");
		assertTrue(TestHost.await(() -> audit(pid).contains("4")), "an error document fails the instance");
		assertTrue(rows("select STATUS from PRA_PROCESS_STEP where INSTANCEID = ? and STEPID = 'C1'", pid).contains("4"));

		// no case record id is an error too, even without an error document
		String k2 = "k4-" + RUN;
		String pid2 = start("int.docs:CaseStart", k2, "C1");
		assertTrue(TestHost.await(() -> caseCount(k2) == 1));
		// A missing case record id fails the instance even with no error code.
		respond(k2, "NEW", null, null);
		assertTrue(TestHost.await(() -> audit(pid2).contains("4")));

		// A response built by hand as JSON for an instance id that does not exist; handling it
		// starts no instance under that id.
		IData payload = TestHost.invoke("pub.json:documentToJSONString", TestHost.pipe("document", TestHost.pipe(
				"caseRecordId", "R9", "processInstanceId", "unknown-" + RUN, "processIteration", "1",
				"processStepId", "C1", "processStepIteration", "1", "status", "TERMINATED")));
		TestHost.invoke("wm.prt.aacase:handleCaseResponse", TestHost.pipe("wm.agileapps:CaseToProcess",
				TestHost.pipe("payload", out(payload, "jsonString"))));
		assertNull(status("unknown-" + RUN));
		// Without the CaseToProcess document the handler throws.
		assertThrows(ServiceException.class, () -> call("wm.prt.aacase:handleCaseResponse"));
	}
}
