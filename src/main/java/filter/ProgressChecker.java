/*
 * Receives progress reports; FileFilter calls only incrementProgress, passing the byte count of
 * each read.
 */
package filter;

public interface ProgressChecker {
	public void setTotalProgress(long total);
	public void setCurrentProgress(long current);
	public void incrementProgress(int increment);
	public void incrementAdditional();
	public void resetProgress();
}
