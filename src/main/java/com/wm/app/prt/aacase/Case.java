/*
 * Builds and unpacks the documents exchanged with case management. prepareCaseInput copies
 * configured fields from a process pipeline into a case data document and adds the instance and
 * step identifiers taken from ProcessData. createCaseInputDocument turns an IData into a JSON
 * string with the documentToJSONString service and wraps it under payload, and getCaseResponse
 * reverses this with jsonStringToDocument. Both conversions run through IntegrationServer.invoke,
 * and the private get helper reads single values so callers need no cursor.
 */
package com.wm.app.prt.aacase;

import com.wm.app.prt.IntegrationServer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.CaseDataField;
import com.wm.app.prt.model.CaseUserTask;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class Case {

    /**
     * Keys for the process identifiers written by prepareCaseInput and by CaseControl.
     */
    public final static String PROCESS_ID = "processInstanceId";
    public final static String PROCESS_ITER = "processIteration";
    public final static String PROCESS_STEP_ID = "processStepId";
    public final static String PROCESS_STEP_ITER = "processStepIteration";
    public final static String PROCESS_CONTROL = "processControl";

    public final static String CASE_STATUS = "status";
    public final static String CASE_STATUS_NEW = "NEW";
    public final static String CASE_STATUS_END = "TERMINATED";

    public final static String CASE_DATA = "data";
    public final static String CASE_ERROR = "error";
    public final static String CASE_TYPE_ID = "caseTypeId";
    public final static String CASE_TYPES = "caseTypes";
    public final static String PAYLOAD = "payload";
    public final static String CASE_RECORD_ID = "caseRecordId";

    /**
     * Service names passed to IntegrationServer.invoke for converting between documents and JSON.
     */
    public final static String JSON_TO_DOC = "pub.json:jsonStringToDocument";
    public final static String DOC_TO_JSON = "pub.json:documentToJSONString";

    private Case() {
    }

    //Create a pipeline to create a case
    public static IData prepareCaseInput(IData pipe, CaseUserTask caseStep) {
        // getFieldName gives the pipeline path to read and getFieldValue gives the key to write in
        // the case data.
        IData invoke = IDataFactory.create();

        IDataCursor inputCur = invoke.getCursor();

        CaseDataField[] caseFields = caseStep.getCaseInputFields();

        IData caseData = IDataFactory.create();

        IDataCursor caseDataCursor = caseData.getCursor();
        // Each path is resolved against the pipeline; a missing value is stored as an empty
        // string, so every configured field appears. Example: fields for paths a and b with only a
        // set give data holding a's value and "".
        for (int lp = 0; lp < caseFields.length; lp++) {
            String fieldPath = caseFields[lp].getFieldName();
            String fieldName = caseFields[lp].getFieldValue();
            Object fieldValue = PRTExpressionEval.getFieldUsingPath(pipe, fieldPath);
            if (fieldValue != null) {
                IDataUtil.put(caseDataCursor, fieldName, fieldValue);
            } else {
                IDataUtil.put(caseDataCursor, fieldName, "");
            }
        }
        caseDataCursor.destroy();

        IDataCursor pipeCursor = pipe.getCursor();
        IData pdata = IDataUtil.getIData(pipeCursor, "ProcessData");
        pipeCursor.destroy();

        // Identifiers and case data are added only when the pipeline holds ProcessData; otherwise
        // the returned IData is empty. TryCount is used as the step iteration.
        if (pdata != null) {
            IDataCursor cursor = pdata.getCursor();

            String instanceId = IDataUtil.getString(cursor, "ProcessInstanceID");
            String instanceIter = IDataUtil.getString(cursor, "ProcessIteration");
            String stepId = IDataUtil.getString(cursor, "ProcessStepID");
            String stepIter = IDataUtil.getString(cursor, "TryCount");

            cursor.destroy();

            IDataUtil.put(inputCur, PROCESS_ID, instanceId);
            IDataUtil.put(inputCur, PROCESS_ITER, instanceIter);
            IDataUtil.put(inputCur, PROCESS_STEP_ID, stepId);
            IDataUtil.put(inputCur, PROCESS_STEP_ITER, stepIter);
            IDataUtil.put(inputCur, CASE_TYPE_ID, caseStep.getCaseId());
            IDataUtil.put(inputCur, CASE_DATA, caseData);
        }

        inputCur.destroy();

        return invoke;
    }

    //Create case input
    private static String caseInputJSON(IData pipe) throws ProcessException {
        // The pipeline is placed under "document" as the service input, and the JSON comes back
        // under "jsonString".
        IData document = IDataFactory.create();
        IDataCursor cursor = document.getCursor();
        IDataUtil.put(cursor, "document", pipe);
        cursor.destroy();

        IData output = IntegrationServer.invoke(DOC_TO_JSON, document);
        String jsonString = (String) get(output, "jsonString");
        return jsonString;
    }

    /**
     * Result holds one entry, payload, with the JSON text of the given IData.
     */
    public static IData createCaseInputDocument(IData pipe) throws ProcessException {
        String json = caseInputJSON(pipe);
        IData caseInput = IDataFactory.create();
        IDataCursor caseInputCursor = caseInput.getCursor();
        IDataUtil.put(caseInputCursor, PAYLOAD, json);
        caseInputCursor.destroy();
        return caseInput;
    }

    //Get case response
    public static IData getCaseResponse(IData doc) throws ProcessException {
        // The payload must be a JSON string; the parsed document is read from the service output
        // under "document".
        String responseJSON = (String) get(doc, PAYLOAD);
        IData input = IDataFactory.create();
        IDataCursor cursor = input.getCursor();
        IDataUtil.put(cursor, "jsonString", responseJSON);
        cursor.destroy();
        IData response = IntegrationServer.invoke(JSON_TO_DOC, input);
        IData document = (IData) get(response, "document");
        return document;
    }

    /**
     * Opens and destroys its own cursor so each lookup leaves no cursor open.
     */
    private static Object get(IData data, String key) {
        IDataCursor dataCursor = data.getCursor();
        Object returnData = IDataUtil.get(dataCursor, key);
        dataCursor.destroy();
        return returnData;
    }
}
