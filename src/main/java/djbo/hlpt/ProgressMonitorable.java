/*
 * Callback for work that reports its progress to a progress bar.
 */
package djbo.hlpt;

interface ProgressMonitorable {
    void process(HProgressBar progressBar, Object[] props);
}
