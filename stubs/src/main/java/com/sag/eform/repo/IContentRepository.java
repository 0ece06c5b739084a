// Stand-in of the form repository client library: what every content repository connection offers.
package com.sag.eform.repo;

public interface IContentRepository {

	/** True while the repository is reachable and running. */
	boolean isLive() throws Exception;
}
