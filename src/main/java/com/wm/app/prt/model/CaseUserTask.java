package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Workflow step that drives a user task from case data. AuditStep classifies it as SYS_CASE, and
 * isISStep always returns false.
 */
public class CaseUserTask extends Task implements ISplitStep {

    /**
     * The name of the service that will be invoked to assemble the data used to
     * initialize the user task.
     */
    private String inputMappingService = null;

    /**
     * The name of the service that will be invoked after case user task
     * completes.
     */
    private String outputMappingService = null;

    private String caseId = null;

    private String caseTypeName = null;

    private CaseDataField[] caseInputFields = null;

    private CaseDataField[] caseOutputFields = null;

    /**
     * Empty constructor.
     * 
     */
    public CaseUserTask() {
    }

    /**
     * Construct the case user task step.
     * 
     * @param inputMappingService
     *            the input mapping service
     * @param outputMappingService
     *            the output mapping service
     * @param caseId
     *            the id of the case used for the user task
     * @param caseTypeName
     *            the case type name used for the user task
     * @param caseInputFields
     *            the case fields used as input to the user task
     * @param caseOutputFields
     *            the case fields populated after the user task completes
     */
    public CaseUserTask(String inputMappingService,
            String outputMappingService, String caseId, String caseTypeName,
            CaseDataField[] caseInputFields, CaseDataField[] caseOutputFields) {
        this.inputMappingService = inputMappingService;
        this.outputMappingService = outputMappingService;
        this.caseId = caseId;
        this.caseTypeName = caseTypeName;
        // The arrays are stored as given, not copied, so later changes by the caller are visible
        // here.
        this.caseInputFields = caseInputFields;
        this.caseOutputFields = caseOutputFields;
    }

    /**
     * Get the step type.
     * 
     */
    @Override
    public String getStepType() {
        return "Case User Task";
    }

    /**
     * Get the id of case being used for this user task.
     * 
     */
    public String getCaseId() {
        return this.caseId;
    }

    /**
     * Set the id of case being used for the user task.
     * 
     */
    public void setCaseId(String id) {
        this.caseId = id;
    }

    /**
     * Get the case type name being used for this user task.
     * 
     */
    public String getCaseTypeName() {
        return this.caseTypeName;
    }

    /**
     * Set the case type name being used for the user task.
     * 
     */
    public void setCaseTypeName(String caseTypeName) {
        this.caseTypeName = caseTypeName;
    }

    /**
     * Get the array of case fields to be used as input to the user task.
     * 
     */
    public CaseDataField[] getCaseInputFields() {
        return this.caseInputFields;
    }

    /**
     * Set the array of case fields to be used as input to the user task.
     * 
     */
    public void setCaseInputFields(CaseDataField[] fields) {
        this.caseInputFields = fields;
    }

    /**
     * Get the array of case fields that will be populated after the user task
     * completes.
     * 
     */
    public CaseDataField[] getCaseOutputFields() {
        return this.caseOutputFields;
    }

    /**
     * Set the array of case fields that will be populated after the user task
     * completes.
     * 
     */
    public void setCaseOutputFields(CaseDataField[] fields) {
        this.caseOutputFields = fields;
    }

    /**
     * Gets the name of the service used to assemble the input for this user
     * task.
     * 
     */
    @Override
    public String getInputMappingService() {
        return inputMappingService;
    }

    /**
     * Sets the name of the service to be invoked to assemble the input
     * variables for this user task.
     * 
     */
    @Override
    public void setInputMappingService(String inputMappingService) {
        this.inputMappingService = inputMappingService;
    }

    /**
     * Gets the name of the output mapping service that will be invoked
     * following the completion of this user task.
     * 
     */
    @Override
    public String getOutputMappingService() {
        return outputMappingService;
    }

    /**
     * Sets the name of the output mapping service that will be invoked
     * following the completion of this user task.
     * 
     */
    @Override
    public void setOutputMappingService(String outputMappingService) {
        this.outputMappingService = outputMappingService;
    }

    /**
     * Tells whether this step is an IS step.
     * 
     * @return false if this is a case user task
     */
    @Override
    public boolean isISStep() {
        return false;
    }

    /**
     * Get the IData representation of the step.
     * 
     * @return The IData representing this step
     */
    @Override
    public IData getIData() {
        // Adds this class's fields to the parent's IData, under the same keys that setIData reads
        // back. Null fields are still put.
        IData data = super.getIData();
        IDataCursor dataCur = data.getCursor();
        IDataUtil.put(dataCur, "inputMappingService", this.inputMappingService);
        IDataUtil.put(dataCur, "outputMappingService",
                this.outputMappingService);
        IDataUtil.put(dataCur, "caseId", this.caseId);
        IDataUtil.put(dataCur, "caseTypeName", this.caseTypeName);
        IDataUtil.put(dataCur, "caseInputFields", this.caseInputFields);
        IDataUtil.put(dataCur, "caseOutputFields", this.caseOutputFields);
        dataCur.destroy();
        return data;
    }

    /**
     * Populate the fields based on the IData.
     * 
     * @param data
     *            The IData to use to construct this object
     */
    @Override
    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor dataCur = data.getCursor();
        // A key that is absent leaves the current value unchanged. A key that is present with a
        // null value sets the string fields to null.
        if (dataCur.first("inputMappingService"))
            this.inputMappingService = (String) dataCur.getValue();
        if (dataCur.first("outputMappingService"))
            this.outputMappingService = (String) dataCur.getValue();
        if (dataCur.first("caseId"))
            this.caseId = (String) dataCur.getValue();
        if (dataCur.first("caseTypeName"))
            this.caseTypeName = (String) dataCur.getValue();
        if (dataCur.first("caseInputFields")) {
            // The stored value may be any Object array. Each element is copied into a new
            // CaseDataField array, so an element of another type throws ArrayStoreException. A
            // null array leaves the existing fields untouched, unlike the string keys above.
            Object[] inputs = (Object[]) dataCur.getValue();
            if (inputs != null) {
                this.caseInputFields = new CaseDataField[inputs.length];
                System.arraycopy(inputs, 0, this.caseInputFields, 0,
                        inputs.length);
            }
        }
        if (dataCur.first("caseOutputFields")) {
            Object[] outputs = (Object[]) dataCur.getValue();
            if (outputs != null) {
                this.caseOutputFields = new CaseDataField[outputs.length];
                System.arraycopy(outputs, 0, this.caseOutputFields, 0,
                        outputs.length);
            }
        }
        dataCur.destroy();
    }
}
