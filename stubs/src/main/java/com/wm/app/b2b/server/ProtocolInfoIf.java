// Stand-in of the host application server: marker for the protocol an invocation came in by.
package com.wm.app.b2b.server;

public interface ProtocolInfoIf {
}
