/*
 * Builds a centred column holding a message label, an indeterminate progress bar and, depending on
 * the constructor flags, an elapsed-time label and a Cancel button. The time label stays empty
 * until setStartTime gives a start. tick then writes minutes and seconds and asks the display to
 * call it again every 500 ms. That chain stops once the panel is disposed or the start is null.
 */
package t3.utils.widgets;

import java.time.Duration;
import java.time.LocalDateTime;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Shown in place of results while a query runs: a busy bar, optionally the time elapsed since the
 * start, and optionally a Cancel button.
 */
public class LoadingPanel extends Composite {

    private static final int TICK_MILLIS = 500;

    private final Label timeLabel;
    private LocalDateTime startTime;

    /**
     * @param showTime   whether the elapsed time is shown
     * @param showCancel whether a Cancel button is shown
     * @param onCancel   run when Cancel is pressed (the button is then disabled)
     */
    public LoadingPanel(Composite parent, int style, boolean showTime, boolean showCancel, Runnable onCancel) {
        super(parent, style);
        setLayout(new GridLayout(1, false));

        Composite center = new Composite(this, SWT.NONE);
        center.setLayout(new GridLayout(1, false));
        center.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));

        Label message = new Label(center, SWT.CENTER);
        message.setText("Running query...");
        message.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));

        ProgressBar bar = new ProgressBar(center, SWT.HORIZONTAL | SWT.INDETERMINATE);
        GridData barData = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        barData.widthHint = 240;
        bar.setLayoutData(barData);

        if (showTime) {
            timeLabel = new Label(center, SWT.CENTER);
            timeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        } else {
            // Null when the time is not shown; setStartTime checks it before starting the timer,
            // and tick relies on that.
            timeLabel = null;
        }
        if (showCancel) {
            Button cancel = new Button(center, SWT.PUSH);
            cancel.setText("Cancel");
            cancel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
            cancel.addListener(SWT.Selection, event -> {
                // Disabled before onCancel runs, so a second click cannot cancel twice.
                cancel.setEnabled(false);
                message.setText("Cancelling...");
                if (onCancel != null) {
                    onCancel.run();
                }
            });
        }
    }

    /** Starts showing the time elapsed since the given start. */
    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
        if (timeLabel != null) {
            tick();
        }
    }

    private void tick() {
        if (isDisposed() || startTime == null) {
            return;
        }
        Duration elapsed = Duration.between(startTime, LocalDateTime.now());
        // Minutes are not wrapped into hours: 125 s shows "Elapsed: 2:05" and 3725 s shows
        // "Elapsed: 62:05".
        timeLabel.setText(String.format("Elapsed: %d:%02d", elapsed.toMinutes(), elapsed.toSecondsPart()));
        // Each tick schedules the next, and the checks at the top end the chain after disposal or
        // a null start.
        getDisplay().timerExec(TICK_MILLIS, this::tick);
    }
}
