/*
 * Adds no entries, so English lookups get the base messages.
 */
package pub.prt;

public class DebuggerMessages_en extends DebuggerMessages {
	 

}
