/*
 * Holds the string names of audit record types and of the fields in their schemas, plus small
 * Integer codes used as field values. The class cannot be instantiated. AuditStep.logStep uses the
 * SYS_IS, SYS_WF and SYS_CASE codes to tag each step audit record with the kind of system that ran
 * the step.
 */
package com.wm.app.prt.audit;

/**
 * Fields and constants for the integration server audit framework.
 * 
 */
public final class AuditConstants {
    // Following is list of record types for different types of audit records
    public static final String RECTYPE_CUSTOMPROCESSDATA = "com.wm.app.prt.audit.schema.CustomProcessDataRecordType";
    /**
     * Each record type is the fully qualified class name of a record type, kept as a string. The
     * first two are under this module's audit schema package and the last three are under the
     * server's audit type package.
     */
    public static final String RECTYPE_CUSTOMLOOPDATA = "com.wm.app.prt.audit.schema.CustomLoopDataRecordType";
    public static final String RECTYPE_ERROR = "com.wm.app.b2b.server.audit.type.ErrorRecordType";
    public static final String RECTYPE_SERVICE = "com.wm.app.b2b.server.audit.type.ServiceRecordType";
    public static final String RECTYPE_SERVICEACTIVITY = "com.wm.app.b2b.server.audit.type.ServiceActivityRecordType";

    // Following are list of all fields in these schemas
    public static final String INSTANCE_ID = "InstanceID";
    /**
     * These values are the exact field names used as keys in the record schemas, so changing a
     * value changes which field is read or written.
     */
    public static final String INSTANCE_ITERATION = "InstanceIteration";
    public static final String CUSTOM_ID = "CustomID";
    public static final String STEP_ID = "StepID";
    public static final String STEP_ITERATION = "StepIteration";
    public static final String LOOP_ITERATION = "LoopIteration";
    public static final String STATUS = "Status";
    public static final String ERROR_MSG = "ErrorMessage";
    public static final String ERR_STACK_TRACE = "ErrStackTrace";
    public static final String SERVICE_NAME = "ServiceName";
    public static final String INPUT_FIELD = "InputField";
    public static final String FIELD_VALUE_FLAG = "FieldValueFlag";
    public static final String FIELD_NAME = "FieldName";
    public static final String FIELD_ALIAS = "FieldAlias";
    public static final String DOCUMENT_NAME = "DocumentName";
    public static final String STRING_VALUE = "StringValue";
    public static final String NUMBER_VALUE = "NumberValue";
    public static final String DATE_VALUE = "DateValue";
    public static final String USER_ID = "UserID";
    public static final String BRIEF_MESSAGE = "BriefMessage";
    public static final String FULL_MESSAGE = "FullMessage";
    public static final String ENTRY_TYPE = "EntryType";
    public static final String PROCESS_STEP_CONTEXT = "ProcessStepContext";
    public static final String RESUBMITTABLE = "Resubmittable";
    public static final String DURATION = "Duration";
    public static final String PATH = "Path";

    /**
     * FIELD_VALUE_FLAG_VAL and GLOBAL_DATA_FLAG_VAL both hold 0, so a stored 0 on its own does not
     * tell which of the two was meant.
     */
    public static final Integer FIELD_VALUE_FLAG_VAL = 0;
    public static final Integer GLOBAL_DATA_FLAG_VAL = 0;
    /**
     * These two values mark a field as input (1) or output (0).
     */
    public static final Integer INPUT_FIELD_INPUT = 1;
    public static final Integer INPUT_FIELD_OUTPUT = 0;

    /**
     * logStep starts from SYS_IS and replaces it only when the caller says the step is not an IS
     * step.
     */
    public static final Integer SYS_IS = 1; // integration server step
    public static final Integer SYS_WF = 2; // other non-IS step
    /**
     * logStep picks this code when the step found in the model is a CaseUserTask.
     */
    public static final Integer SYS_CASE = new Integer(3); // case user task

    // private to prevent instantiation
    private AuditConstants() {}
}
