/*
 * Holds the data for one stored timeout: the process, step and step iteration it belongs to, the
 * model, the expiry, a timeout type compared against the constants in Timeout, and optionally a
 * pipe saved with it. StepTimeout creates these, passes them to Storage and rebuilds timeouts from
 * them.
 */
package com.wm.app.prt.timer;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.data.IData;

import java.util.Date;

public class TimerEntry {
	
	private String processId = null;
	private String stepId = null;
	private Integer stepIter = null;
	private ModelIdentifier modelIdentifier = null;
	private Date expires = null;
	private Integer timeoutType = null;
	private IData pipe = null; // pipe saved with the timer, if enabled
	
	public TimerEntry() {
		
	}
	
	/**
	 * Unlike setStepIter, this constructor stores stepIter as given, so null or 0 are kept
	 * unchanged.
	 */
	public TimerEntry(String processId, String stepId, Integer stepIter, ModelIdentifier modelIdentifier, Date expires, Integer timeoutType) {
		super();
		this.processId = processId;
		this.stepId = stepId;
		this.stepIter = stepIter;
		this.modelIdentifier = modelIdentifier;
		this.expires = expires;
		this.timeoutType = timeoutType;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getStepId() {
		return stepId;
	}

	public void setStepId(String stepId) {
		this.stepId = stepId;
	}
	
	public Integer getStepIter() {
		return stepIter;
	}

	public void setStepIter(Integer iter) {
		// Null or 0 become 1, e.g. setStepIter(0) stores 1 and setStepIter(3) stores 3; boundary
		// timer entries also use iteration 1.
		if (iter == null || iter == 0) {
			this.stepIter = 1;
		}
		else {
			this.stepIter = iter;
		}
	}

	public Integer getTimeoutType() {
		return timeoutType;
	}

	public void setTimeoutType(Integer timeoutType) {
		this.timeoutType = timeoutType;
	}

	public Date getExpires() {
		return expires;
	}

	public void setExpires(Date expires) {
		this.expires = expires;
	}

	public ModelIdentifier getModelIdentifier() {
		return modelIdentifier;
	}

	public void setModelIdentifier(ModelIdentifier modelIdentifier) {
		this.modelIdentifier = modelIdentifier;
	}

	public IData getPipe() {
		return pipe;
	}

	public void setPipe(IData pipe) {
		this.pipe = pipe;
	}

	@Override
	public String toString() {
		// An unset modelIdentifier (for example after the no-argument constructor) shows as null.
		String msg = "Timeout: PID="+processId+",MID="+(modelIdentifier == null ? null : modelIdentifier.getModelId())
				+",Version="+(modelIdentifier == null ? null : modelIdentifier.getModelVersion());
		// Only the process, join and step types get a description; the process form leaves out the
		// step id.
		if (timeoutType == Timeout.PROCESS_TIMEOUT_TYPE) {
			return msg + ", Type=PROCESS, expires=" + expires;
		}
		else if (timeoutType == Timeout.JOIN_TIMEOUT_TYPE) {
			return msg + ", Type=JOIN, SID="+stepId+",expires="+expires;
		}
		else if (timeoutType == Timeout.STEP_TIMEOUT_TYPE) {
			return msg + ", Type=STEP, SID="+stepId+",expires="+expires;
		}		
		// Any other timeout type gives an empty string, not the partial message.
		return "";
	}
}
