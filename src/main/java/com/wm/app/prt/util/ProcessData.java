/*
 * Holds the parent and reply data of one process instance and converts it to and from an IData
 * through IDataCodable. getIData writes every field under a fixed key, and setIData reads the same
 * keys back, applying defaults where needed: 0 for the step type and retry count, -1 for the
 * subprocess index, and the current time for a missing or non-Date create time. The nearest-parent
 * getters read the last element of the matching stack, so the nearest parent must be the entry
 * appended last.
 */
package com.wm.app.prt.util;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.util.Date;

/**
 * The stack of an instance: its root, the chain of parent instances and parent steps with their
 * iterations (the last entry of each stack is the nearest parent), the kind of parent step
 * (0 none, 1 call activity, 2 subprocess, 3 inline subprocess) and how the child must report back.
 */
public class ProcessData implements IDataCodable {

    private String rootInstance;
    private String[] parentInstanceStack;
    /**
     * Starts as an identifier with null id and version, and the constructor ignores a null
     * argument. This keeps the field non-null, so getIData can read it without a check.
     */
    private ModelIdentifier parentModelId = new ModelIdentifier(null, null);
    private String[] parentStepStack;
    private int parentStepType = 0;
    private String[] requiredDocs;
    /**
     * -1 is the value both here and in setIData when nothing is given.
     */
    private int subprocessIndex = -1;
    private boolean needsReply;
    private Integer[] subprocessStepIterStack;
    private Integer[] subprocessLoopIterStack;
    private int retryCount;
    /**
     * Defaults to the moment the object is built; the constructor keeps that default when passed
     * null.
     */
    private Date createTime = new Date();
    private boolean isDebug;
    private String customID;

    public ProcessData() {
    }

    public ProcessData(String rootInstance, String[] parentInstanceStack, ModelIdentifier parentModelId,
                       String[] parentStepStack, int parentStepType, String[] requiredDocs, int subprocessIndex,
                       boolean needsReply, Integer[] subprocessStepIterStack, Integer[] subprocessLoopIterStack,
                       int retryCount, Date createTime) {
        // The twelve-argument form passes false for isDebug. customID is set by neither
        // constructor, only by setCustomID or setIData.
        this(rootInstance, parentInstanceStack, parentModelId, parentStepStack, parentStepType, requiredDocs,
             subprocessIndex, needsReply, subprocessStepIterStack, subprocessLoopIterStack, retryCount, createTime, false);
    }

    public ProcessData(String rootInstance, String[] parentInstanceStack, ModelIdentifier parentModelId,
                       String[] parentStepStack, int parentStepType, String[] requiredDocs, int subprocessIndex,
                       boolean needsReply, Integer[] subprocessStepIterStack, Integer[] subprocessLoopIterStack,
                       int retryCount, Date createTime, boolean isDebug) {
        // The arrays are stored by reference, so later changes the caller makes to them show
        // through this object.
        this.rootInstance = rootInstance;
        this.parentInstanceStack = parentInstanceStack;
        if (parentModelId != null) {
            this.parentModelId = parentModelId;
        }
        this.parentStepStack = parentStepStack;
        this.parentStepType = parentStepType;
        this.requiredDocs = requiredDocs;
        this.subprocessIndex = subprocessIndex;
        this.needsReply = needsReply;
        this.subprocessStepIterStack = subprocessStepIterStack;
        this.subprocessLoopIterStack = subprocessLoopIterStack;
        this.retryCount = retryCount;
        if (createTime != null) {
            this.createTime = createTime;
        }
        this.isDebug = isDebug;
    }

    public String getRootInstance() {
        return rootInstance;
    }

    public String[] getParentInstanceStack() {
        return parentInstanceStack;
    }

    /** The nearest parent instance, null at top level. */
    public String getParentInstance() {
        return last(parentInstanceStack);
    }

    public ModelIdentifier getParentModelId() {
        return parentModelId;
    }

    public String[] getParentStepStack() {
        return parentStepStack;
    }

    /** The step of the nearest parent that started this instance. */
    public String getParentStep() {
        return last(parentStepStack);
    }

    public int getParentStepType() {
        return parentStepType;
    }

    public String[] getRequiredDocs() {
        return requiredDocs;
    }

    public int getSubprocessIndex() {
        return subprocessIndex;
    }

    public boolean isNeedsReply() {
        return needsReply;
    }

    public Integer[] getSubprocessStepIterStack() {
        return subprocessStepIterStack;
    }

    public Integer[] getSubprocessLoopIterStack() {
        return subprocessLoopIterStack;
    }

    /** The iteration of the parent step that started this instance, -1 when unknown. */
    public int getParentSubprocessStepIter() {
        Integer iter = last(subprocessStepIterStack);
        // -1 covers a null stack, an empty stack and a null last element.
        return (iter == null) ? -1 : iter.intValue();
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getRetryCountAsString() {
        return String.valueOf(retryCount);
    }

    public Date getCreateTime() {
        return createTime;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setIsDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public String getCustomID() {
        return customID;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "rootInstance", rootInstance);
        IDataUtil.put(c, "parentInstanceStack", parentInstanceStack);
        // The model identifier is stored as two string entries, which setIData combines back into
        // one ModelIdentifier.
        IDataUtil.put(c, "parentModelId", parentModelId.getModelId());
        IDataUtil.put(c, "parentModelVersion", parentModelId.getModelVersion());
        IDataUtil.put(c, "parentStepStack", parentStepStack);
        // Numbers are stored as Integer objects and flags as Boolean objects, matching the getInt
        // and getBoolean reads in setIData.
        IDataUtil.put(c, "parentStepType", Integer.valueOf(parentStepType));
        IDataUtil.put(c, "requiredDocs", requiredDocs);
        IDataUtil.put(c, "subprocessIndex", Integer.valueOf(subprocessIndex));
        IDataUtil.put(c, "needsReply", Boolean.valueOf(needsReply));
        IDataUtil.put(c, "subprocessStepIterStack", subprocessStepIterStack);
        IDataUtil.put(c, "subprocessLoopIterStack", subprocessLoopIterStack);
        IDataUtil.put(c, "retryCount", Integer.valueOf(retryCount));
        // The time is stored as a Date object; setIData accepts it back only if it is still a
        // Date.
        IDataUtil.put(c, "createTime", createTime);
        IDataUtil.put(c, "isDebug", Boolean.valueOf(isDebug));
        IDataUtil.put(c, "customID", customID);
        c.destroy();
        return data;
    }

    public void setIData(IData data) {
        IDataCursor c = data.getCursor();
        rootInstance = IDataUtil.getString(c, "rootInstance");
        parentInstanceStack = IDataUtil.getStringArray(c, "parentInstanceStack");
        // A new identifier is built even when both keys are missing, which keeps parentModelId
        // non-null after decoding.
        parentModelId = new ModelIdentifier(IDataUtil.getString(c, "parentModelId"), IDataUtil.getString(c, "parentModelVersion"));
        parentStepStack = IDataUtil.getStringArray(c, "parentStepStack");
        parentStepType = IDataUtil.getInt(c, "parentStepType", 0);
        requiredDocs = IDataUtil.getStringArray(c, "requiredDocs");
        subprocessIndex = IDataUtil.getInt(c, "subprocessIndex", -1);
        needsReply = IDataUtil.getBoolean(c, "needsReply");
        // The iteration stacks go through toIntegers because a decoded array may hold elements of
        // other types.
        subprocessStepIterStack = toIntegers(IDataUtil.get(c, "subprocessStepIterStack"));
        subprocessLoopIterStack = toIntegers(IDataUtil.get(c, "subprocessLoopIterStack"));
        retryCount = IDataUtil.getInt(c, "retryCount", 0);
        Object time = IDataUtil.get(c, "createTime");
        createTime = (time instanceof Date) ? (Date) time : new Date();
        isDebug = IDataUtil.getBoolean(c, "isDebug");
        customID = IDataUtil.getString(c, "customID");
        c.destroy();
    }

    /** An Integer[] from a stored array whose elements may have come back as other numbers or text. */
    private static Integer[] toIntegers(Object value) {
        // Any value that is not an object array, including null or an int[], gives null.
        if (!(value instanceof Object[])) {
            return null;
        }
        Object[] values = (Object[]) value;
        Integer[] result = new Integer[values.length];
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Number) {
                // Other numbers are truncated, for example 2.7 becomes 2.
                result[i] = Integer.valueOf(((Number) values[i]).intValue());
            } else if (values[i] != null) {
                // Text is parsed as a decimal integer. Text that is not a number throws
                // NumberFormatException, which propagates out of setIData. Null elements stay
                // null.
                result[i] = Integer.valueOf(values[i].toString().trim());
            }
        }
        return result;
    }

    private static <T> T last(T[] stack) {
        // An empty stack is treated the same as a null one.
        return (stack == null || stack.length == 0) ? null : stack[stack.length - 1];
    }
}
