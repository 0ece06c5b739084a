package com.wm.app.prt.event;

/**
 * The transition from a subprocess-launching step to its matching step, which waits for the
 * subprocess. For a parallel step it carries the step iteration it belongs to.
 */
public class SubprocessTransitionEvent extends TransitionEvent {

	/**
	 * Adds no fields; its metadata is a plain TransitionMetaData with a track count of 1.
	 */
	public SubprocessTransitionEvent() {
	}
}
