package prf;

/** Step service of the prf.* test model. */
public class steps {

	/** Business logic that takes a measurable time: 30 ms. */
	public static void work(com.wm.data.IData pipe) throws InterruptedException {
		// A fixed 30 ms, so each step has a measurable duration. The pipeline is not read.
		Thread.sleep(30);
	}
}
