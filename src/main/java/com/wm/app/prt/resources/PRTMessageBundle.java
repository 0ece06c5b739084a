/*
 * Supplies the default-locale text for the Process Engine's log messages, settings notices and
 * console labels as a Java resource bundle. Each row of one static table pairs a key with a
 * message template. Most keys come from JL.general or JL.execution calls with a number, and a few
 * are literal "acs." strings. The inherited ResourceBundle lookup reads the table through
 * getContents and returns the template for a key. Callers then fill numbered brace placeholders
 * such as {0} and {1} with their own arguments, so the table fixes both the wording and the
 * argument positions for every message.
 */
package com.wm.app.prt.resources;

import com.wm.app.prt.resources.logging.JL;

import java.util.ListResourceBundle;

/**
 * Extends ListResourceBundle, so the only member it needs is getContents; key lookup, caching and
 * the missing-key exception are all inherited. ResourceBundle.getBundle finds this class by its
 * fully qualified name when no more specific locale variant matches. Because the superclass casts
 * each key to String, JL.general and JL.execution must return Strings. Otherwise the first lookup
 * fails with a ClassCastException, not a missing entry.
 */
public class PRTMessageBundle extends ListResourceBundle {

    /**
     * Each inner array holds exactly two elements, a key and a non-null value. ListResourceBundle
     * throws NullPointerException while building its lookup if either is null. The base class
     * copies the rows into a hash map in array order, so row order is irrelevant unless two rows
     * yield the same key, in which case the later row's text wins. Placeholder numbers show
     * argument positions, not display order. For example, JL.execution(24) given exception E, pid
     * P1 and mid M2 renders "P1, M2: exception trying to encode step pipeline: E", because the
     * exception is argument zero but appears last.
     */
    private static final Object[][] CONTENTS = new Object[][] {

        // {0} = exception
        { JL.general(2), "Exception: {0}" },

        // {0} = exception
        { JL.execution(2), "Exception: {0}" },

        { JL.general(3), "{0}" },

        // {0} = exception, {1} = pid, {2} = mid
        { JL.execution(24), "{1}, {2}: exception trying to encode step pipeline: {0}" },

        { JL.general(26), "Custom logging: cannot find value for {0}.{1} on path {2}" },

        { JL.general(28), "Custom logging: cannot convert {0} to logging type {1} (value {2})" },

        { JL.general(29), "Exception trying to push audit log context: {0}" },

        // {0} = exception
        { JL.general(30), "Exception trying to pop audit log context: {0}" },

        // {0} = exception, {1} = event id
        { JL.general(31), "Exception publishing Audit Log Event {1}: {0}" },

        // {0} = exception, {1} = pid
        { JL.execution(34), "{1}: exception publishing Optimize log event {2}: {0}" },

        // {0} = exception, {1} = pid, {2} = mid
        { JL.execution(39), "{1}, {2}: exception publishing Optimize log event {3}: {0}" },

        // {0} = exception
        { JL.general(35), "Exception registering Process Logger: {0}" },

        // {0} = exception, {1} = pid
        { JL.execution(36), "{1}: exception getting model identifier: {0}" },

        // {0} = exception, {1} = pid
        { JL.execution(37), "{1}: exception getting audit runtime: {0}" },

        // {0} = exception
        { JL.general(38), "Exception getting audit runtime: {0}" },

        // {0} = record id
        { JL.general(40), "Adding audit entry to failed process audit cache: {0}" },

        // {0} = exception
        { JL.general(41), "Could not add audit entry to failed process audit cache: {0}" },

        { JL.general(42), "All entries in the failed audit cache have been stored in the process audit database" },

        // {0} = num records
        { JL.general(43), "Stored {0} entries from the failed audit cache in the process audit database" },

        // {0} = exception
        { JL.general(44), "Exception when trying to store entries from the failed audit cache in the process audit database: {0}" },

        // {0} = exception
        { JL.general(45), "Exception logging audit entry: {0}" },

        // {0} = pid, {1} = mid, {2} = address
        { JL.execution(55), "{0}, {1}: sending live transition to {2}" },

        // {0} = exception, {1} = pid, {2} = mid, {3} = address
        { JL.execution(57), "{1}, {2}: exception encoding transition pipeline to {3}: {0}" },

        // {0} = exception
        { JL.general(59), "Exception during send: {0}" },

        // {0} = pid, {1} = mid, {2} = address
        { JL.execution(60), "{0}, {1}: sending dead transition to {2}" },

        // {0} = exception, {1} = pid, {2} = mid
        { JL.execution(61), "{1}, {2}: exception publishing EDA Event: {0}" },

        // {0} = pid, {1} = process identifier and version
        { JL.execution(62), "{0}: sending process instance change EDA Event: {1}" },

        // {0} = pid, {1} = instance name, {2} = process step instance
        { JL.execution(63), "{0}, {1}: sending process step instance change EDA Event: {2}" },

        // {0} = pid, {1} = step name in process model, {2} = process step loop instance
        { JL.execution(64), "{0}, {1}: sending process step loop instance change EDA Event: {2}" },

        // {0} = pid, {1} = step name in process model, {2} = step instance transition
        { JL.execution(65), "{0}, {1}: sending process step instance transition EDA Event: {2}" },

        // {0} = pid, {1} = process identifier and activity log instance
        { JL.execution(66), "{0}: sending process log custom id EDA Event: {1}" },

        // {0} = pid, {1} = process identifier and activity log instance
        { JL.execution(67), "{0}: sending process log message EDA Event: {1}" },

        // {0} = pid, {1} = process identifier and activity log instance
        { JL.execution(68), "{0}: sending process error EDA Event: {1}" },

        // {0} = pid, {1} = step name in process model, {2} = step error instance
        { JL.execution(69), "{0}, {1}: sending process step error EDA Event: {2}" },

        // {0} = pid, {1} = control action for case
        { JL.execution(70), "{0}: publishing case control event to AgileApps with control \"{1}\"" },

        // {0} = package name
        { JL.general(80), "Loading process models in package {0}" },

        { JL.general(83), "Loading model fragment {0}" },

        // {0} = exception
        { JL.general(84), "Exception loading model fragment {1}: {0}" },

        // {0} = number fragments, {1} = package name
        { JL.general(86), "Deleting {0} old fragments from {1}" },

        // {0} = exception, {1} = file name
        { JL.general(87), "Exception reading fragment file {1}: {0}" },

        // {0} = fragment name
        { JL.general(88), "Deleting model fragment: {0}" },

        // {0} = name of fragment file
        { JL.general(89), "Deleting XML file {0}" },

        { JL.general(90), "Adding new process fragment (pkg={0}, file={1})" },

        // {0} = directory name to create
        { JL.general(91), "Unable to create directory: {0}" },

        // {0} = exception
        { JL.execution(122), "{1}, {2}: exception invoking timeout: {0}" },

        // {0} = pid, {1} = mid
        { JL.execution(124), "{0}, {1}: starting timeout: {2}" },

        // {0} = pid
        { JL.execution(1308), "{0}: cancelling process timeout" },

        // {0} = pid, {1} = mid
        { JL.execution(1309), "{0}, {1}: cancelling step timeout" },

        // {0} = pid, {1} = mid
        { JL.execution(1310), "{0}, {1}: cancelling join timeout" },

        // {0} = pid
        { JL.execution(147), "{0}: cannot start Process timeout -- type not specified" },

        // {0} = pid, {1} = mid
        { JL.execution(148), "{0}, {1}: cannot start Join timeout -- type not specified" },

        // {0} = pid, {1} = mid
        { JL.execution(149), "{0}, {1}: cannot start Step timeout -- type not specified" },

        // {0} = pid, {1} = mid
        { JL.execution(140), "{0}, {1}: killing step execution thread" },

        // {0} = pid, {1} = mid
        { JL.execution(1300), "{0}, {1}: did not start timer, no end time specified." },

        // {0} = pid
        { JL.execution(1301), "{0}: process timer has expired" },

        // {0} = pid, {1} = mid
        { JL.execution(1302), "{0}, {1}: step timer has expired" },

        // {0} = pid, {1} = mid
        { JL.execution(1303), "{0}, {1}: join timer has expired" },

        // {0} = exception
        { JL.general(1311), "Timer thread interrupted: {0}" },

        // {0} = exception, {1} = pid, {2} = mid
        { JL.execution(1312), "{1}, {2}: no transition to handle timeout: {0}" },

        // {0} = default transport
        { JL.general(153), "Default PE transport is {0}" },

        // {0} = default transport
        { JL.general(154), "Default PE transport is {0}; deferred" },

        { JL.general(155), "Not performing webMethods Messaging push (not connected)" },

        { JL.general(156), "Pushing doctypes to webMethods Messaging" },

        // {0} = exception
        { JL.general(157), "webMethods Messaging push error: {0}" },

        // {0} = qualifier, {1} = address, {2} = document type
        { JL.general(158), "Sending {2} over {0} to {1}" },

        // {0} = qualifier, {1} = document type
        { JL.general(162), "Sending {1} over {0}" },

        // {0} = pid, {1} = mid, {2} = ivl address
        { JL.execution(175), "{0}, {1}: new process instance created on {2}" },

        // {0} = pid, {1} = mid, {2} = ivl address
        { JL.execution(177), "{0}, {1}: using existing pid on {2}" },

        // {0} = mid
        { JL.general(178), "Warning.  Process model {0} is inactive" },

        // {0} = pid, {1} = mid
        { JL.execution(196), "{0}, MID={1}, MVer={2}: process started" },

        // {0} = pid, {1} = mid
        { JL.execution(197), "{0}, MID={1}, MVer={2}: process restarting" },

        // {0} = pid, {1} = mid
        { JL.execution(202), "{0}, MID={1}, MVer={2}: process completed" },

        // {0} = pid, {1} = mid
        { JL.execution(199), "{0}, MID={1}, MVer={2}: process failed" },

        // {0} = pid, {1} = mid
        { JL.execution(200), "{0}, MID={1}, MVer={2}: process cancelled" },

        // {0} = interval, {1} = instances
        { JL.general(206), "Cache cleanup running every {0} seconds and every {1} instances" },

        { JL.general(203), "Instance cleanup disabled." },

        // {0} = pid, {1} = mid
        { JL.execution(207), "{0}, {1}: transitioning to cancel step" },

        // {0} = pid, {1} = value, {2} = status string
        { JL.execution(176), "{0}: updated track count by {1} to {2} " },

        // {0} = exception message
        { JL.general(232), "Exception evaluating TN document filter: {0}" },

        // {0} = doc id, {1} = doc type name
        { JL.general(235), "DocID={0}, DocType={1}, ConvId={2}: processing incoming TN document" },

        // {0} = doc id, {1} = doc type name
        { JL.general(242), "DocID={0}, DocType={1}, ConvId={2}: no Model match for TN document" },

        // {0} = doc id, {1} = doc type name
        { JL.general(243), "DocID={0}, DocType={1}, ConvId={2}, MID={3}: no Step match for TN document" },

        { JL.general(244), "ConvId={0}, PID={1}: starting/joining TN process" },

        // {0} = exception, {1} = pid
        { JL.execution(254), "{1}: exception fetching data from TN profile store: {0}" },

        // {0} = exception, {1} = pid, {2} = parm name
        { JL.execution(257), "{1}: exception fetching data for field {2}: {0}" },

        // {0} = pid, {1} = mid, {2} = transition event
        { JL.execution(278), "{0}, {1}: handling transition event from {2}" },

        // {0} = doc id, {1} = doc type name
        { JL.general(284), "Handling native document {0} on {1}" },

        { JL.general(290), "Document {2} does not match to any step in process {0} on {1}" },

        { JL.general(292), "Document {2} matches step in process {0} on {1}" },

        // {0} = doc type name
        { JL.general(295), "Document {0} is NOT a valid published input" },

        // {0} = doc type name
        { JL.general(297), "Document {0} is a valid published input" },

        // {0} = pid, {1} = mid, {2} = corr svc name
        { JL.execution(300), "{0}, {1}: using correlation service {2}" },

        // {0} = pid, {1} = mid, {2} = correlation field
        { JL.execution(318), "{0}, {1}: using correlation field {2}" },

        // {0} = pid, {1} = mid
        { JL.execution(303), "{0}, {1}: correlating to TN conversation id" },

        // {0} = pid, {1} = mid
        { JL.execution(305), "{0}, {1}: correlated to process id" },

        // {0} = exception, {1} = pid, {2} = mid, {3} = correlation svc name
        { JL.execution(307), "{1}, {2}: exception invoking correlation svc {3}: {0}" },

        // {0} = pid, {1} = mid, {2} = actual, {3} = expected
        { JL.execution(320), "{0}, {1}: correlated to {2}, expected {3}" },

        // {0} = pid, {1} = mid
        { JL.execution(310), "{0}, {1}: starting step execution" },

        // {0} = pid, {1} = mid
        { JL.execution(311), "{0}, {1}: no process fragment contains this step" },

        // {0} = pid, {1} = mid
        { JL.execution(312), "{0}, {1}: running step on same execution thread" },

        // {0} = pid, {1} = mid
        { JL.execution(313), "{0}, {1}: dispatching step on new execution thread " },

        // {0} = exception message, {1} = pid, {2} = mid
        { JL.execution(314), "{1}, {2}: exception dispatching step: {0}" },

        // {0} = exception message, {1} = pid, {2} = mid
        { JL.execution(315), "{1}, {2}: exception handling transition event: {0}" },

        { JL.execution(319), "{0}, {1}: correlated to disabled model {2} version {3}" },

        // {0} = pid, {1} = mid, {2} = evt type
        { JL.execution(321), "{0}, {1}: boundary event {2} ignored because activity is not running" },

        // {0} = pid, {1} = mid
        { JL.execution(335), "{0}, {1}: start step execution" },

        // {0} = pid, {1} = mid
        { JL.execution(336), "{0}, {1}: end step execution" },

        // {0} = pid, {1} = mid
        { JL.execution(340), "{0}, {1}: before step pipeline: {2}" },

        // {0} = pid, {1} = mid
        { JL.execution(341), "{0}, {1}: after step pipeline: {2}" },

        // {0} = pid, {1} = mid
        { JL.execution(347), "{0}, {1}: pushing step on suspended list" },

        // {0} = pid
        { JL.execution(450), "{0}: starting process timeout" },

        { JL.execution(356), "{0}, {1}: step not executed, enquueing event" },

        { JL.execution(357), "{0}, {1}: step iteration count exceeded" },

        { JL.execution(359), "{1}, {2}: exception executing step: {0}" },

        { JL.execution(360), "{1}, {2}: exception saving step context: {0}" },

        // {0} = pid, {1} = mid
        { JL.execution(453), "{0}, {1}: logging step input data" },

        // {0} = pid, {1} = mid
        { JL.execution(454), "{0}, {1}: logging step output data" },

        // {0} = pid, {1} = mid
        { JL.execution(455), "{0}, {1}: logging step loop input data" },

        // {0} = pid, {1} = mid
        { JL.execution(456), "{0}, {1}: logging step loop output data" },

        // {0} = pid, {1} = mid, {2} = service name, {3} = package name
        { JL.execution(365), "{0}, {1}: executing {2} in package {3}" },

        // {0} = pid, {1} = mid, {2} = event cnt
        { JL.execution(373), "{0}, {1}: sent {2} output events" },

        // {0} = exception, {1} = pid, {2} = mid, {3} = step label
        { JL.execution(376), "{1}, {2}: exception invoking service {3}: {0}" },

        // {0} = pid, {1} = mid, {2} = error step name
        { JL.execution(377), "{0}, {1}: transitioning to error step {2}" },

        // {0} = pid, {1} = mid, {2} = doctype name
        { JL.execution(388), "{0}, {1}: published output document {2}" },

        // {0} = exception, {1} = pid, {2} = mid, {3} = filter name, {4} = filter value
        { JL.execution(391), "{1}, {2}: exception sending output {3} of {4}: {0}" },

        // {0} = pid, {1} = mid, {2} = transition name
        { JL.execution(396), "{0}, {1}: sending dead transition to {2}" },

        // {0} = pid, {1} = mid, {2} = transition name
        { JL.execution(397), "{0}, {1}: sending live transition to {2}" },

        // {0} = pid, {1} = mid, {2} = trans, {3} = ivl
        { JL.execution(399), "{0}, {1}: publishing transition to {2} on {3}" },

        // {0} = exception, {1} = pid, {2} = mid
        { JL.execution(400), "{1}, {2}: exception updating track count: {0}" },

        // {0} = pid, {1} = mid
        { JL.execution(401), "{0}, {1}: no track count change" },

        { JL.execution(405), "{0}, {1}: transition condition {2} is False" },

        { JL.execution(406), "{0}, {1}: transition condition {2} is True" },

        { JL.execution(1400), "{1}: exception failing the process: {0}" },

        // {0} = step name
        { JL.execution(452), "{1}, {2}: deprecated step found: {0}" },

        // {0} = pid, {1} = mid, {2} = transition name
        { JL.execution(1401), "{0}, {1}: sending Dead Path PTE to {2} on {3}" },

        // {0} = pid, {1} = mid, {2} = orig model version {3} = new model version
        { JL.execution(1402), "{0}, {1}: process version changed from {2} to {3}" },

        // {0} = pid, {1} = mid, {2} = transition name
        { JL.execution(1403), "{0}, {1}: taking unsatisfied join transition {2}" },

        // {0} = pid, {1} = mid {2} = transition name
        { JL.execution(337), "{0}, {1}: synchronization point ignoring dead path from {2}" },

        // {0} = exception, {1} = pid, {2} = mid
        { JL.execution(1404), "{1}, {2}: unable to invoke error step locally with the following exception: {0}" },

        // {0} = exception, {1} = pid, {2} = mid
        { JL.execution(1405), "{1}, {2}: unable to send dead path transition with the following exception: {0}" },

        // {0} = pid, {1} = mid, {2} = completed cnt, {3} = total cnt
        { JL.execution(1406), "{0}, {1}: {2} of {3} callable instances completed" },

        // {0} = pid, {1} = mid {2} = instance summary
        { JL.execution(1407), "{0}, {1}: Dynamic call activity step instantiated the following models:{2}" },

        // {0} = num instances {1} = model name
        { JL.execution(1408), "\n  {0} {1} instance(s) (waiting for return)" },

        // {0} = num instances {1} = model name
        { JL.execution(1409), "\n  {0} {1} instance(s) (not waiting for return)" },

        // {0} = pid, {1} = mid
        { JL.execution(431), "{0}, {1}: handling join timeout" },

        // {0} = pid, {1} = mid
        { JL.execution(432), "{0}, {1}: handling step timeout" },

        // {0} = pid
        { JL.execution(433), "{0}: handling process timeout" },

        // {0} = exception, {1} = pid, {2} = mid
        { JL.execution(434), "{1}, {2}: exception assembling pipeline: {0}" },

        // {0} = pid, {1} = mid, {2} = num active, {3} = evt names
        { JL.execution(435), "{0}, {1}: {2} events in the queue.  Event names: {3}. Join string: {4}. Join state: {5}" },

        // {0} = pid, {1} = mid, {2} = join result
        { JL.execution(439), "{0}, {1}: join evaluates to {2}" },

        // {0} = pid, {1} = mid, {2} = num events
        { JL.execution(440), "{0}, {1}: dropping {2} events" },

        // {0} = pid, {1} = mid
        { JL.execution(448), "{0}, {1}: starting join timeout" },

        // {0} = pid, {1} = mid
        { JL.execution(449), "{0}, {1}: starting step timeout" },

        // {0} = pid, {1} = mid
        { JL.execution(451), "{0}, {1}: absolute timeout type is invalid" },

        // {0} = exception, {1} = pid, {2} = mid, {3} = retry count, {4} = number retries, {5} = delay interval
        { JL.execution(531), "{1}, {2}: step level retry {3} of {4} in {5} ms: {0}" },

        // {0} = pid, {1} = mid, {2} = service
        { JL.execution(533), "{0}, {1}: step level retry count exceeded for service: {2}" },

        // {0} = pid, {1} = mid
        { JL.execution(534), "{0}, {1}: thread threshold detected; retry abandoned" },

        // {0} = exception
        { JL.general(512), "Storage exception: {0}" },

        // {0} = pid, {1} = mid
        { JL.execution(528), "{0}, {1}: attempting step lock" },

        // {0} = pid, {1} = mid
        { JL.execution(529), "{0}, {1}: step locked" },

        // {0} = pid, {1} = mid
        { JL.execution(530), "{0}, {1}: step lock FAILED" },

        // {0} = error, {1} = retry number, {2} = number retries
        { JL.general(527), "Failed to insert Lock ID: {0} -- attempt {1} of {2}" },

        // {0} = interval
        { JL.general(513), "Storage cleaner: will run every {0} seconds" },

        { JL.general(514), "Storage cleaner: executing stored procedure" },

        { JL.general(515), "Storage cleaner: executing embedded SQL" },

        { JL.general(517), "Storage cleaner: Duration {0} ms" },

        // no parms
        { JL.general(518), "Exception: Unable to connect to database!" },

        // {0} = exception
        { JL.execution(540), "{1}: exception connecting to database: {0}" },

        // {0} = exception, {1} = pid, {2} = mid
        { JL.execution(541), "{1}, {2}: exception connecting to database: {0}" },

        // {0} = expiration seconds
        { JL.general(519), "Storage cleaner: expiration for completed processes: {0} seconds" },

        // {0} = expiration seconds
        { JL.general(522), "Storage cleaner: expiration for failed processes: {0} seconds" },

        // no parms
        { JL.general(520), "Storage cleaner: Disabled" },

        // no parms
        { JL.general(523), "Storage cleaner: clean up for completed processes is disabled" },

        // {0} = exception
        { JL.general(521), "Storage cleaner: cannot acquire lock. Exception: {0}" },

        { JL.general(524), "Could not initialize cache manager" },

        // {0} = exception
        { JL.general(525), "Could not initialize cache: {0}" },

        { JL.general(526), "Exception: Unable to connect to cache!" },

        // {0} = pid, {1} = action
        { JL.execution(550), "{0}: processing {1} request" },

        // {0} = pid, {1} = status string
        { JL.execution(551), "{0}: process status changed to {1}" },

        // {0} = pid, {1} = detail
        { JL.execution(552), "{0}: resuming process at {1}" },

        // {0} = pid, {1} = detail
        { JL.execution(553), "{0}: restarting process at step {1}" },

        // {0} = value
        { JL.general(554), "{0} is not a valid Action." },

        { JL.general(830), "JMS Connection Alias for PE 'PE_NONTRANSACTIONAL_ALIAS' has not been configured." },

        // {0} = exception
        { JL.general(831), "Error creating PE internal JMS topic: {0}" },

        // {0} = exception
        { JL.general(832), "Error updating client group permissions: {0}" },

        // {0} = exception
        { JL.general(833), "Error creating JMS connection alias: {0}" },

        { "acs.noPropsLoad", "The Process Engine settings file does not exist.  Creating file with default settings." },

        { "acs.errorSave", "Error in saving settings for Process Engine." },

        { "acs.propsSaved", "New Process Engine settings have been saved." },

        { "acs.defaultSaved", "Process Engine settings have been reset to default values." },

        { "acs.reloadPRT", "Reload WmPRT package for changes to take effect." },

        { JL.general(902), "Invalid Logging Level" },

        { JL.general(903), "Log Transitions value must be either \"True\" or \"False\"" },

        { JL.general(907), "Enable Resubmission value must be either \"True\" or \"False\"" },

        // {0} = mid
        { JL.general(908), "[MID={0}, MVers={1}] Model does not exist." },

        // {0} = pid
        { JL.general(911), "Process instance {0} is not running or does not exist." },

        // {0} = mid
        { JL.general(909), "[MID={0}] QoS cannot be changed because it was generated from a pre-7.0 version of Modeler." },

        // {0} = mid, {1} = minimumLoggingLevel
        { JL.general(910), "[MID={0}] Logging level for Model cannot be set below minimum value of {1}." },

        { JL.general(1001), "CheckDuplicates processing {0}, uuid, {1}" },

        { JL.general(1002), "CheckDuplicates processed {0}, uuid, {1}, status, {2}" },

        { JL.general(1003), "CheckDuplicates throwing ISRuntimeException {0}, uuid, {1}" },

        { JL.general(1100), "Error trying to get JDBC pool configuration using functional alias {0}.  Business calendar based timeouts will not be able to be evaluated." },

        // {0} = exception
        { JL.general(1101), "Exception trying to get JDBC pool configuration: {0}" },

        // no parms
        { JL.general(1102), "Unable to initialize MWS library.  Business calendar based timeouts will not be able to be evaluated." },

        // {0} = exception
        { JL.general(1103), "Exception trying to initialize MWS library: {0}" },

        // no parms
        { JL.general(1105), "This service cannot be invoked outside of an executing Business Process instance." },

        // {0} = timeout expression
        { JL.general(1200), "Business timeout is invalid: {0}" },

        // {0} = calendar alias name
        { JL.general(1201), "Business calendar alias {0} does not exist" },

        // no parms
        { JL.general(1202), "Business calendar evaluator does not exist" },

        // no parms
        { JL.general(1600), "Unable to get Optimize process data collector.  Tracking enabled models will not be logged to Optimize." },

        // {0} = exception
        { JL.general(1601), "Exception trying to get Optimize process data collector: {0}" },

        // {0} = exception
        { JL.general(1602), "Exception trying to shut down Optimize data collector: {0}" },

        // {0} = instanceUID, {1} = field
        { JL.general(850), "[MID={0}] Now listening to path: \"{1}\" for e-Forms on jcr \"{2}\"" },

        // {0} = exception, {1} = instanceUID, {2} = account
        { JL.general(851), "[MID={1}] Error with Content Repository \"{2}\". Check if the repo is running, login credentials and repo connection information is correct. {0}" },

        // {0} = exception, {1} = instanceUID, {2} = account
        { JL.general(852), "[MID={1}] Error disabling/removing listener from Content Repository \"{2}\". {0}" },

        // {0} = instanceUID, {1} = field
        { JL.general(853), "[MID={0}] Content Repository \"{1}\" not configured." },

        // {0} = instanceUID, {1} = field, {2} = acc
        { JL.general(854), "[MID={0}] Listener for e-Forms at path: \"{1}\" has been disabled from jcr \"{2}\"" },

        // {0} = exception, {1} = instanceUID, {2} = account
        { JL.general(855), "[MID={1}] Error adding listener to Content Repository \"{2}\". {0}" },

        // {0} = exception, {1} = instanceUID, {2} = templateName
        { JL.general(856), "[MID={1}] Problem reading E-form config file: \"{2}\". {0}" },

        // {0} = exception, {1} = instanceUID, {2} = account
        { JL.general(863), "[MID={1}] Cannot retrive password: \"{2}\". {0}" },

        // {0} = instanceUID, {1} = templateName
        { JL.general(857), "[MID={0}] Unable to change listener please disable all other models currently using this listener: \"{1}\"" },

        // {0} = instanceUID
        { JL.general(858), "[MID={0}] Cannot edit access for PORT 15006. Please ensure to manually add access for \"wm.prt.eforms:update\" \"wm.server:connect\" \"wm.server:disconnect\" \"wm.server:ping\"." },

        // {0} = instanceUID, {1} = docTypeName, {2} = jcrpath
        { JL.general(859), "[MID={0}] Cannot start e-form process because doc type: \"{1}\" does not exist. For e-form instance at: \"{2}\". Please recreate the e-form doc or rebuild the model(s)." },

        { JL.general(860), "[MID={0}] Trying to publish E-form instance \"{1}\" for template \"{2}\". With doc type of \"{3}\". If process does not start please check error log for any pub.publish errors. \nIData:{4}" },

        // {0} = exception, {1} = instanceUID, {2} = account
        { JL.general(861), "[MID={1}] Error restarting listener(s) to Content Repository \"{2}\". {0}" },

        // {0} = account
        { JL.general(864), "No model(s) enabled using this listener \"{0}\". Listener will not be restarted." },

        { JL.general(862), "Content Repository currently has no models associated to it. No reason to restart the repository at this time." },

        { JL.general(865), "[MID={0}] Content Repository currently has a listener listening in that location.  No new listener added to listening path: \"{1}\" for e-Forms on jcr \"{2}\"." },

        { JL.general(1742), "Failed to restart e-form listener for {0}." },

        // {0} = account
        { JL.general(1743), "Restart of e-form listener: {0} successful." },

        { JL.general(860), "[MID={0}] Trying to publish E-form instance \"{1}\" for template \"{2}\". With doc type of \"{3}\". If process does not start please check error log for any pub.publish errors. \nIData:{4}" },

        { JL.general(1700), "Dashboard" },

        { JL.general(1710), "Process Engine" },

        { JL.general(1711), "Settings" },

        { JL.general(1720), "Health Check" },

        { JL.general(1721), "Optimize Subsystem" },

        { JL.general(1722), "Business Calendars" },

        { JL.general(1723), "Audit Logging Status" },

        { JL.general(1724), "JMS Control Status" },

        { JL.general(1725), "Database Schema Compatibility" },

        { JL.general(1726), "DBMS Status" },

        { JL.general(1727), "Startup Messages" },

        { JL.general(1730), "Environment" },

        { JL.general(1731), "Process Engine Settings" },

        { JL.general(1732), "Audit Logging Settings" },

        { JL.general(1733), "JDBC Connections" },

        { JL.general(1734), "Content Repository View" },

        { JL.general(1736), "JMS Control Trigger" },

        { JL.general(1740), "Process" },

        { JL.general(1744), "1 - None" },

        { JL.general(1745), "2 - Errors only" },

        { JL.general(1746), "3 - Process only" },

        { JL.general(1747), "4 - Process and Start Events" },

        { JL.general(1748), "5 - Process and All Events and Activities" },

        { JL.general(1749), "Unknown" },

        { JL.general(1750), "Yes" },

        { JL.general(1751), "No" },

        { JL.general(1752), "Suspended" },

        { JL.general(1758), "Optimize Logging" },

        { JL.general(1759), "Business Calendars" },

        { JL.general(1761), "Restart Timers" },

        { JL.general(1764), "E-form Listener" },

        { JL.general(1762), "webMethods Messaging Push" },

        { JL.general(1763), "Storage" },

        { JL.general(1760), "JMS" },

        { JL.general(1775), "Control Triggers" },

        { JL.general(1776), "Process Engine Database" },

        { JL.general(1777), "Process Auditing" },

        { JL.general(1783), "Diagnostic" },

        { JL.general(1765), "JDBC pool functional alias \"CentralUsers\" is not configured" },

        { JL.general(1766), "MWS library is not initialized" },

        { JL.general(1770), "webMethods Messaging is not configured" },

        // {0} = triggerName
        { JL.general(1771), "Trigger {0} is not enabled." },

        { JL.general(1773), "Process engine database could not be accessed" },

        // {0} = minVer {1} = currVer
        { JL.general(1781), "Process engine database schema version is incorrect. Minimum version expected is {0}, actual version is {1}." },

        // {0} = minVer {1} = currVer
        { JL.general(1782), "Process audit database schema version is incorrect. Minimum version expected is {0}, actual version is {1}." },

        { JL.general(1774), "Process audit database could not be accessed" },

        { JL.general(1784), "Failed process audit cache does not exist" },

        { JL.general(1785), "Failed process audit cache contains records that need to be inserted into the process audit database" },

        { JL.general(1778), "" },

        { JL.general(1779), "JMS Server URL is not configured" },

        { JL.general(1780), "Unable to initialize Optimize interface" },

        // {0} = exception
        { JL.general(1800), "[MID={1}] Problem reading BrainTribe config file: \"{2}\". {0}" },

        { JL.general(866), "The required input values were not provided; for this service though some inputs are optional you must provide either (instanceName and instanceByteStream) or (instanceFilePath). If both sets are provided, then (instanceName and instanceByteStream), takes precedence." },

        // {0} - document type name
        { JL.general(867), "Cannot publish the e-form as an IS document because the IS document type \"{0}\" does not exist.  Please create the IS document type from your e-form template." },

        // {0} - instance file path
        { JL.general(868), "Cannot publish the e-form as an IS document because the e-form instance file \"{0}\" does not exist." },

        // {0} - document type name  {1} instance file path
        { JL.general(869), "Could not create the IS document type \"{0}\" from e-form instance \"{1}\"; make sure the e-form instance contents matches the IS document type." },

        // {0} - instance name {1} - document type name
        { JL.general(870), "Trying to publish e-form instance \"{0}\" as IS document type \"{1}\". If any associated processes do not start, then please check the error log for any pub.publish:publish errors." },

        // {0} - errorMessage
        { JL.general(871), "Error publishing e-form instance: {0}" },

        { JL.general(872), "The required input value, templateName, was not provided." },

        { JL.general(873), "The method succeeded." },

        { JL.general(874), "(optional)" },

        // {0} = File
        { JL.general(875), "An exception occurred while trying to read data from the Content Repository at: \"{0}\". Please check log for details." },

        { JL.general(876), "File does not exist in repository" },

        // {0} = Exception
        { JL.general(877), "A PathNotFoundException occurred while trying to read data from the Content Repository: \"{0}\"" },

        // {0} = Exception
        { JL.general(878), "A RepositoryException occurred while trying to read data from the Content Repository: \"{0}\"" },

        // {0} = Exception
        { JL.general(879), "An IOException occurred while trying to read data from the Content Repository: \"{0}\"" },

        { JL.execution(1900), "{1}: exception creating instance logger: {0}" },

        { JL.general(1901), "Exception determining if model is enabled for instance logging: {0}" },

        { JL.execution(2000), "{0}: invoking wm.task.taskclient:controlTasks with control \"{1}\"" },

        { JL.execution(2001), "{1}: exception invoking wm.task.taskclient:controlTasks service: {0}" },

        { JL.execution(2020), "{1}, {2}: Failed to create case: {0}" },

        { JL.execution(2021), "{1}, {2}: Created case with id {0}" },

        { JL.execution(2022), "Received response from AgileApps: {0}" },

        { JL.execution(2023), "{1}, {2}: Received status from AgileApps: {0}" }

    };

    /**
     * Returns the same static table on every call rather than a copy. ListResourceBundle calls
     * this when the first key is looked up on a bundle instance and keeps the map it builds from
     * the rows. Later lookups on that instance are served from that map without calling this
     * method again. Keys and texts are therefore fixed for the life of each loaded bundle, and a
     * new message needs a new row in the table above.
     */
    @Override
    public Object[][] getContents() { return CONTENTS; }
}
