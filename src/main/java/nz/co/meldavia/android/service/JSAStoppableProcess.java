package nz.co.meldavia.android.service;

/**
 * A process that long-running work can poll, to end early once it has been stopped.
 */
public interface JSAStoppableProcess {
	
	/**
	 * Polled repeatedly; once it returns true, work should return soon after.
	 */
	boolean isStopped();
	
}
