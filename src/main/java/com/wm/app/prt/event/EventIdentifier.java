package com.wm.app.prt.event;

import java.util.Objects;

/**
 * Identity of a queued event within a step's queue: its type and the subprocess fields that tell
 * children of one step apart. The type is "tx_" + source step for transitions and "pub_" +
 * document type for documents; a leading '!' marks an event that holds no track (dead path).
 */
public final class EventIdentifier {

	/**
	 * All four fields count in equals and hashCode, so events differing only in subprocess fields
	 * are separate queue entries.
	 */
	private final String eventType;
	private final int subprocessIndex;
	private final int subprocessStepIter;
	private final String subprocessModelId;

	public EventIdentifier(String eventType, int subprocessIndex, int subprocessStepIter, String subprocessModelId) {
		this.eventType = eventType;
		this.subprocessIndex = subprocessIndex;
		this.subprocessStepIter = subprocessStepIter;
		this.subprocessModelId = subprocessModelId;
	}

	/**
	 * Instance, target step and track count are not part of the identity.
	 */
	public static EventIdentifier createEventIdentifier(Event evt) {
		return new EventIdentifier(evt.getEventType(), evt.getSubprocessIndex(), evt.getSubprocessStepIter(),
				evt.getSubprocessModelId());
	}

	public String getEventType() {
		return eventType;
	}

	public int getSubprocessIndex() {
		return subprocessIndex;
	}

	public int getSubprocessStepIter() {
		return subprocessStepIter;
	}

	public String getSubprocessModelId() {
		return subprocessModelId;
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof EventIdentifier)) {
			return false;
		}
		EventIdentifier other = (EventIdentifier) o;
		// Two null types or model ids are equal, and -1 in the ints marks no subprocess.
		return subprocessIndex == other.subprocessIndex && subprocessStepIter == other.subprocessStepIter
			&& Objects.equals(eventType, other.eventType) && Objects.equals(subprocessModelId, other.subprocessModelId);
	}

	public int hashCode() {
		// Uses the same fields as equals, so equal identifiers hash alike; a null string adds 0.
		int h = eventType == null ? 0 : eventType.hashCode();
		h = 31 * h + subprocessIndex;
		h = 31 * h + subprocessStepIter;
		return 31 * h + (subprocessModelId == null ? 0 : subprocessModelId.hashCode());
	}

	public String toString() {
		return eventType + "/" + subprocessIndex + "/" + subprocessStepIter + "/" + subprocessModelId;
	}
}
