/*
 * Keeps, per called model, a range of child indexes with its wait flag, model id and output
 * pipeline name, and carries that list through the IData form used to store the queued event.
 * addCallActivityModelInstance appends to the list in call order. getIData writes the inherited
 * transition fields, then the list as an IData array under "callActivityModelInstances". setIData
 * reads the same array back into a fresh list.
 */
package com.wm.app.prt.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Metadata of the event a dynamic call activity queues on itself while its children run. It lists,
 * per called model that is waited for, the range of child indexes [startIndex,
 * startIndex+numInstances); the step is complete when as many children have returned as the sum
 * of numInstances.
 */
public class DynamicCallActivityTransitionMetaData extends TransitionMetaData {

	/**
	 * One called model: the children with indexes from startIndex, numInstances of them.
	 */
	public static class CallActivityModelInstance {
		public int startIndex;
		public int numInstances;
		public boolean waitForCallActivity;
		public String callActivityModelId;
		public String outputPipelineName;

		public CallActivityModelInstance() {
		}

		public CallActivityModelInstance(int startIndex, int numInstances, boolean waitForCallActivity,
				String callActivityModelId, String outputPipelineName) {
			this.startIndex = startIndex;
			this.numInstances = numInstances;
			this.waitForCallActivity = waitForCallActivity;
			this.callActivityModelId = callActivityModelId;
			this.outputPipelineName = outputPipelineName;
		}
	}

	protected List<CallActivityModelInstance> instances = new ArrayList<CallActivityModelInstance>();

	public DynamicCallActivityTransitionMetaData() {
	}

	/**
	 * Returns the live list rather than a copy, so entries a caller adds or changes here show up
	 * in what getIData writes next.
	 */
	public List<CallActivityModelInstance> getCallActivityModelInstances() {
		return instances;
	}

	public void addCallActivityModelInstance(int startIndex, int numInstances, boolean waitForCallActivity,
			String callActivityModelId, String outputPipelineName) {
		instances.add(new CallActivityModelInstance(startIndex, numInstances, waitForCallActivity,
				callActivityModelId, outputPipelineName));
	}

	public IData getIData() {
		IData data = super.getIData();
		// The array keeps the list order, so entry i of the stored array matches instances.get(i);
		// an empty list is still written, as a zero-length array.
		IData[] list = new IData[instances.size()];
		for (int i = 0; i < list.length; i++) {
			CallActivityModelInstance inst = instances.get(i);
			// Each entry becomes its own IData, with the int and boolean values boxed so they can
			// sit in the map.
			list[i] = IDataFactory.create(new Object[][] {
				{"startIndex", Integer.valueOf(inst.startIndex)},
				{"numInstances", Integer.valueOf(inst.numInstances)},
				{"waitForCallActivity", Boolean.valueOf(inst.waitForCallActivity)},
				{"callActivityModelId", inst.callActivityModelId},
				{"outputPipelineName", inst.outputPipelineName}});
		}
		IDataCursor cur = data.getCursor();
		IDataUtil.put(cur, "callActivityModelInstances", list);
		cur.destroy();
		return data;
	}

	public void setIData(IData data) {
		super.setIData(data);
		// A new list replaces the old one before reading, so calling setIData twice doesn't
		// duplicate entries; with no stored array the list stays empty.
		instances = new ArrayList<CallActivityModelInstance>();
		IDataCursor cur = data.getCursor();
		IData[] list = IDataUtil.getIDataArray(cur, "callActivityModelInstances");
		cur.destroy();
		if (list != null) {
			for (IData item : list) {
				IDataCursor ic = item.getCursor();
				// A missing startIndex or numInstances reads as 0, so an entry without them covers
				// no children.
				instances.add(new CallActivityModelInstance(IDataUtil.getInt(ic, "startIndex", 0),
						IDataUtil.getInt(ic, "numInstances", 0), IDataUtil.getBoolean(ic, "waitForCallActivity"),
						IDataUtil.getString(ic, "callActivityModelId"), IDataUtil.getString(ic, "outputPipelineName")));
				ic.destroy();
			}
		}
	}
}
