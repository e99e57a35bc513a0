/*
 * Feeds comparison progress into the CompareResultsView's widgets. Each widget change is posted
 * with asyncExec so it runs on the display's UI thread, whichever thread reports progress. Most
 * tasks recheck disposal when they run, because the view can close between posting and running.
 * onStatus remembers the latest status text, and onProgress later shows that text with raw counts
 * appended. onStart fills the source and target header labels from the view's result and
 * connections, and onFinish only stamps the DiffResult with its completion time and cancel flag.
 */
package app.compare.ui;

import java.text.NumberFormat;
import java.time.Instant;

import t3.compare.ProgressListener2;
import app.evnorio.DiffResult;
import app.eldanex.gui.StyledLabels;

class ComparisonProgressListener implements ProgressListener2
{

    ComparisonProgressListener(final CompareResultsView results)
    {
        this.view = results;
        this.statusText = "";
        // Grouping is turned on so counts print with locale separators, for example 1234567 as
        // 1,234,567 in an English locale.
        this.numberFormat = NumberFormat.getNumberInstance();
        this.numberFormat.setGroupingUsed(true);
    }

    final CompareResultsView view;

    /**
     * The last status shown; it is written and read only inside tasks that run on the UI thread.
     */
    private String statusText;

    private final NumberFormat numberFormat;

    @Override
    public void onStart ()
    {
        this.view.getDisplay().asyncExec(() ->
        {
            if (this.view.isDisposed())
            {
                return;
            }

            this.view.statusLabel.setText("Comparing collections");
            this.view.sourceLocationLabel.setText(this.view.sourceConnection.getLocation().toString());

            final String sourceName = this.view.result.getSource().getName();
            final String sourcePath = this.view.result.getSource().getPath();
            this.view.sourcePathLabel.setStyledText(StyledLabels.styleName(this.view.sourceConnection, sourceName)
            .append(".")
            .append(StyledLabels.stylePath(this.view.sourceConnection, sourceName, sourcePath)));
            // The content is flattened to one line, with newlines and carriage returns removed and
            // tabs turned into spaces, so it fits a single label.
            this.view.sourceContentLabel.setText(this.view.result.getSource().getContent().replace("\n", "").replace("\r", "").replace("\t", " "));

            this.view.targetLocationLabel.setText(this.view.targetConnection.getLocation().toString());
            final String targetName = this.view.result.getTarget().getName();
            final String targetPath = this.view.result.getTarget().getPath();
            this.view.targetPathLabel.setStyledText(StyledLabels.styleName(this.view.targetConnection, targetName)
            .append(".")
            .append(StyledLabels.stylePath(this.view.targetConnection, targetName, targetPath)));
            this.view.targetContentLabel.setText(this.view.result.getTarget().getContent().replace("\n", "").replace("\r", "").replace("\t", " "));

            this.view.summaryLabel.setText(this.view.result.getSummary());
            this.view.statisticsLabel.setText(this.view.result.getStatistics());

        });
    }

    @Override
    public void onProgress(final long current, final long total)
    {

        if (this.view.isDisposed())
        {
            return;
        }

        // Scaled to the progress bar's range of 0..5120
        final int percentage = (int)(((double)current / total) * 5120);

        // Example of the scaling above: 250 of 1000 gives 0.25 * 5120 = 1280. The task reads
        // statusText when it runs, so the newest status is shown with these counts.
        this.view.getDisplay().asyncExec(() ->
        {
            if ((!this.view.isDisposed()) && (!this.view.statusLabel.isDisposed()))
            {
                this.view.progressBar.setSelection(percentage);

                // Append the raw counts to the last status text
                this.view.statusLabel.setText(this.statusText + "  (" + current + " / " + total + ")");
            }
        });

    }

    @Override
    public void onFinish(final DiffResult result, final boolean cancelled)
    {
        // This only records state on the result and touches no widget, so no asyncExec is needed.
        result.setCompletedAt(Instant.now());
        result.setCancelled(cancelled);
    }

    @Override
    public void onStatus(final String status)
    {

        if (this.view.isDisposed())
        {
            return;
        }

        this.view.getDisplay().asyncExec(() ->
        {

            if (this.view.statusLabel.isDisposed())
            {
                return;
            }

            this.view.statusLabel.setText(status);
            // Stored after the label is set so that later progress updates append their counts to
            // this text.
            this.statusText = status;
        });
    }

    @Override
    public void onDocumentCounts(final long sourceCount, final long targetCount)
    {

        this.view.getDisplay().asyncExec(() ->
        {
            if (this.view.sourceCountLabel.isDisposed())
            {
                return;
            }

            // Example: 1500 source documents show as "1,500 source documents to analyze" under an
            // English locale.
            this.view.sourceCountLabel.setText(this.numberFormat.format(sourceCount) + " source documents to analyze");
            this.view.targetCountLabel.setText(this.numberFormat.format(targetCount) + " target documents to analyze");
        });

    }

}
