/*
 * Shows a multi-step feature tour as a fixed-width, borderless overlay with a title bar and close
 * icon, an icon column, a wrapping title and message, and a bottom row holding a painted action
 * strip and progress dots. previousStep and nextStep move currentStep, which runs from 0 to
 * stepCount. updateStep then relabels the action button, swaps the icon, updates the dots,
 * repaints and asks the tour to run that step; moving past stepCount runs the close action
 * instead. Painting stores the hit regions that the mouse listeners in this package read, so
 * clicks are matched only after a paint. Time spent on each step is summed in stepTimes and sent
 * to telemetry once, on the first close.
 */
package t3.eldanex.gui.overlay;

import static t3.utils.swt.SwtUtils.isHighDpi;
import static t3.utils.swt.SwtUtils.scaleX;
import static t3.utils.swt.SwtUtils.scaleY;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import app.utils.Platform;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;
import app.utils.gui.PromptContentFactory;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.Theme2;
import t3.utils.telemetry.Telemetry;

public class FeatureTourPopup extends OverlayWindowBase {
	private static final Color actionColor = PromptContentFactory.getColor(new RGB(52, 88, 121));
	private static final Image progressDotGrey = IconRegistry.image(IconKey.ProgressDotGrey);
	private static final Image progressDotGreen = IconRegistry.image(IconKey.ProgressDotGreen);
	private static final int headerHeight = isHighDpi()? scaleY(113) : 119;
	/**
	 * Pixel size of the close icon, read once from its image data; CloseMouseListener and the
	 * title bar's move listener use them to hit-test the icon.
	 */
	static final int closeWidth, closeHeight;
	
	private static final Image closeImage = IconRegistry.image(IconKey.ClosePanel);
	
	static {
		closeWidth = closeImage.getImageData().width;
		closeHeight = closeImage.getImageData().height;
	}
	
	
	
	private static final int buttonHeight = scaleY(32);
	private static final int buttonTextY = scaleY(7);

	/**
	 * Hit regions in title bar and action panel coordinates, rewritten by the paint listeners in
	 * buildContents and read by the mouse listeners; they stay 0 until the first paint.
	 */
	int closeX = 0;
	int learnMoreX = 0, learnMoreWidth = 0;
	int backWidth = 0;
	int actionX = 0, actionWidth = 0;
	
	private final IconKey iconKey;
	
	final Runnable closeAction;
	final Runnable learnMoreAction;
	private final TipPopupBase tour;
	/**
	 * Ranges over 0..stepCount while shown; nextStep from the last step makes it stepCount + 1.
	 */
	private int currentStep = 0;
	private final int stepCount;
	private String actionLabel = "Get started";
	private final String title;
	private final String finishLabel;
	
	private Composite iconPanel, actionPanel;
	private Label iconLabel, titleLabel, messageLabel;
	private Composite progressPanel;
	private final List<Label> progressDots = new ArrayList<>();
	private final Cursor handCursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);
	private final Cursor arrowCursor = new Cursor(Display.getDefault(), SWT.CURSOR_ARROW);
	/**
	 * Start of the interval that accumulateTime will next credit to the current step.
	 */
	private long lastTimeMark = System.currentTimeMillis();
	/**
	 * Milliseconds per step, one slot for each value 0..stepCount, hence stepCount + 1 entries.
	 */
	private final long[] stepTimes;
	private boolean closed = false;
	
	protected FeatureTourPopup(TipPopupBase tour, Shell parentShell, int stepCount, String finishLabel, String title, IconKey iconKey, Runnable closeAction, Runnable learnMoreAction) {
		super(parentShell, scaleX(354), scaleY(headerHeight));
		// Borderless tool window; on macOS it is also application-modal.
		setShellStyle(SWT.NO_TRIM | SWT.TOOL | (Platform.isMac()? SWT.APPLICATION_MODAL : 0));
		this.stepTimes = new long[stepCount + 1];
		this.iconKey = iconKey;
		this.tour = tour;
		this.stepCount = stepCount;
		this.finishLabel = finishLabel;
		this.title = title;
		this.closeAction = closeAction;
		this.learnMoreAction = learnMoreAction;
	}
	
	@Override
	public synchronized boolean close() {
		// The flag makes close run once: a second call returns false without logging telemetry
		// again or disposing the cursors twice.
		if (closed) return false;
		closed = true;
		
		final boolean value = super.close();
		
		// Credits the time since the last step change before logging, so the step the popup was
		// closed on is counted.
		accumulateTime();
		Telemetry.INSTANCE.logFeatureTourUsage(tour.getKind(), stepTimes);
		// The two cursors are OS resources created in field initializers; they are released only
		// here.
		handCursor.dispose();
		arrowCursor.dispose();
		// The caller's close action runs last, after telemetry, whatever super.close returned.
		closeAction.run();
		
		return value;
	}
	
	private void accumulateTime() {
		// Past the last step there is no slot in stepTimes, so nothing is credited.
		if (getCurrentStep() > stepCount) return;

		stepTimes[getCurrentStep()] += System.currentTimeMillis() - lastTimeMark;
		lastTimeMark = System.currentTimeMillis();
	}
	
	/**
	 * Places the popup next to rect. It uses the requested anchor if it fits inside the parent
	 * shell below its title bar, otherwise any other fitting anchor, otherwise directly below
	 * rect. Anchor.NONE uses rect's corner as-is.
	 */
	protected void showNear(Rectangle rect, Anchor anchor, Shell shell) {
		if (anchor == Anchor.NONE) {
			setLocation(rect.x, rect.y);
			return;
		}
		
		if (SwtUtils.isDisposed(shell)) return;
		final Rectangle limits = shell.getBounds();
		// Removes the title bar strip from the usable area.
		limits.y += TipPopupBase.titleBarHeight;
		limits.height -= TipPopupBase.titleBarHeight;
		final int gap = 12;
		
		Point p;
		final Map<Anchor, Point> possibleAnchors = new HashMap<>();
		
		// Each candidate stores the popup's top-left. Bottom variants are checked by their far
		// corner plus another gap, top variants only by the top-left. For rect (100,50,80,20) with
		// gap 12, BOTTOM puts the popup at (100,82).
		p = new Point(rect.x, rect.y + rect.height + gap);
		final Point below = p;
		final Point pBottom = new Point(p.x + width, p.y + height + gap);
		if (limits.contains(pBottom)) {
			possibleAnchors.put(Anchor.BOTTOM, p);
		}
		
		// Right-aligns the popup with rect's right edge: x is rect.x + rect.width - width.
		p = new Point(rect.x + rect.width - width, rect.y + rect.height + gap);
		final Point pBottomRight = new Point(rect.x + rect.width, p.y + height + gap);
		if (limits.contains(pBottomRight)) {
			possibleAnchors.put(Anchor.BOTTOM_RIGHT, p);
		}
		
		p = new Point(rect.x, rect.y - height - gap);
		if (limits.contains(p)) {
			possibleAnchors.put(Anchor.TOP, p);
		}
		
		p = new Point(rect.x + rect.width - width, rect.y - height - gap);
		if (limits.contains(p)) {
			possibleAnchors.put(Anchor.TOP_RIGHT, p);
		}
		
		if (!possibleAnchors.isEmpty()) {
			if (possibleAnchors.containsKey(anchor)) {
				setLocation(possibleAnchors.get(anchor));
				return;
			}
			
			// HashMap iteration order is unspecified, so the loop just takes whichever fitting
			// anchor comes first.
			for (final Point anchorPoint : possibleAnchors.values()) {
				setLocation(anchorPoint);
				return;
			}
		}
		
		// If there is no good anchoring, place below the target area
		setLocation(below);
	}
	
	int getCurrentStep() {
		return currentStep;
	}
	
	/**
	 * Applies currentStep to the UI: label text, icon, dots, and a repaint that recomputes the hit
	 * regions, followed by the tour's action for the step.
	 */
	private void updateStep() {
		if (currentStep > stepCount) {
			closeAction.run();
			return;
		}
		
		// Example with stepCount 4: step 0 shows "Get started", steps 1 and 2 "Next", step 3
		// "Finish", and step 4, the last, the caller's finishLabel.
		if (currentStep == 0) {
			actionLabel = "Get started";
		} else if (currentStep < (stepCount - 1)) {
			actionLabel = "Next";
		} else if (currentStep == (stepCount - 1)) {
			actionLabel = "Finish";
		} else {
			actionLabel = finishLabel;
		}
		updateIcon();
		updateProgressDots();
		actionPanel.redraw();

		// The tour's step action runs only after the popup reflects the new step.
		tour.runAction(currentStep);
	}
	
	/**
	 * ActionMouseListener calls this only while canGoBack holds, so from the action strip the step
	 * never drops below 0.
	 */
	public void previousStep() {
		// Time is credited to the step being left before the counter changes.
		accumulateTime();
		-- currentStep;
		updateStep();
	}
	
	/**
	 * On the last step this moves to stepCount + 1, which makes updateStep run closeAction instead
	 * of redrawing.
	 */
	public void nextStep() {
		accumulateTime();
		++ currentStep;
		updateStep();
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setBackground(backgroundColor);
		shell.setSize(width, height);
	}

	/**
	 * Builds a two-column grid: a title bar across both columns, then the icon column beside the
	 * text column and bottom row. This must run before any step change, since updateStep uses the
	 * panels created here.
	 */
	public Composite buildContents(Composite parent) {
		// The header colour follows the theme: the alternate background with a grey fallback, or a
		// fixed light grey.
		final Color headerBackground = Theme2.current.isAlternate()?
				Theme.color("alternate-background", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)) :
				PromptContentFactory.getColor(new RGB(229, 230, 229));
		
		final Composite top = new Composite(parent, SWT.NONE);
		top.setBackground(backgroundColor);
		top.setLayout(GridLayoutBuilder.create().columns(2).spacing(0, 0).build());
		top.setLayoutData(GridDataBuilder.create().fill(true, true).build());
		
		final TutorialHost titlePanel = new TutorialHost(top, SWT.NONE);
		titlePanel.setLayout(GridLayoutBuilder.create().build());
		titlePanel.setLayoutData(GridDataBuilder.create().size(-1, 35).fill(true, false).span(2, 1).build());
		titlePanel.setBackground(headerBackground);
		
		titlePanel.addPaintListener(e -> {
			final GC gc = e.gc;
			final int labelX = scaleY(15);
			gc.setFont(FontSettings.getFont(FontKey.DIALOG_ERROR_MESSAGE_FONT, Display.getCurrent()));
			gc.setForeground(PromptContentFactory.getColor(153, 153, 153));
			gc.drawText(title, labelX, scaleY(11));
			// closeX is recomputed on every paint from the bar's current width. This keeps the
			// icon right-aligned with the same margin as the title's left inset; the close
			// listeners read it.
			closeX = titlePanel.getBounds().width - labelX - closeWidth;
			gc.drawImage(closeImage, closeX, scaleY(10));
		});
		titlePanel.addMouseListener(new CloseMouseListener(this));
		// Uses the same rectangle as CloseMouseListener, so the hand cursor appears exactly where
		// a click closes.
		titlePanel.addMouseMoveListener(e -> {
			final int closeY = scaleY(10);
			if (e.x >= closeX && e.x <= closeX + closeWidth && e.y >= closeY && e.y <= closeY + closeHeight) {
				titlePanel.setCursor(handCursor);
			} else {
				titlePanel.setCursor(arrowCursor);
			}
		});
		
		iconPanel = new Composite(top, SWT.NONE);
		iconPanel.setLayout(GridLayoutBuilder.create().margins(15, 0, 15, 0).build());
		iconPanel.setLayoutData(GridDataBuilder.create().fill(false, true).align(SWT.BEGINNING, SWT.BEGINNING).build());
		iconPanel.setBackground(backgroundColor);
		iconLabel = new Label(iconPanel, SWT.NONE);
		iconLabel.setImage(IconRegistry.image(iconKey));
		iconLabel.setBackground(backgroundColor);
		
		final Composite outerContent = new Composite(top, SWT.NONE);
		outerContent.setLayout(GridLayoutBuilder.create().spacing(0, 10).margins(15, 15, 15, 15).build());
		outerContent.setLayoutData(GridDataBuilder.create().size(1, 1).fill(true, true).build());
		outerContent.setBackground(backgroundColor);
		
		final Composite content = new Composite(outerContent, SWT.NONE);
		content.setLayout(GridLayoutBuilder.create().spacing(0, 5).build());
		content.setLayoutData(GridDataBuilder.create().fill(true,  false).build());
		content.setBackground(backgroundColor);
		
		titleLabel = new Label(content, SWT.WRAP);
		titleLabel.setBackground(backgroundColor);
		titleLabel.setFont(FontSettings.getFont(FontKey.HIGHLIGHT_TITLE, Display.getCurrent()));
		titleLabel.setLayoutData(GridDataBuilder.createLabel().fill(true, false).build());
		// A size change of the wrapping title recomputes the shell height through ResizeListener2
		// and resizeShell.
		titleLabel.addControlListener(new ResizeListener2(this));
		
		messageLabel = new Label(content, SWT.WRAP);
		messageLabel.setBackground(backgroundColor);
		messageLabel.setFont(FontSettings.getFont(FontKey.DISMISSIBLE_DIALOG_MAIN_FONT, Display.getCurrent()));
		messageLabel.setLayoutData(GridDataBuilder.createLabel().fill(true, false).build());
		messageLabel.addControlListener(new ResizeListener(this));
		
		final Composite bottomRow = new Composite(outerContent, SWT.NONE);
		bottomRow.setLayout(GridLayoutBuilder.create().columns(2).build());
		bottomRow.setLayoutData(GridDataBuilder.create().fill(true, false).size(-1,  35).build());
		bottomRow.setBackground(backgroundColor);
		
		actionPanel = new Composite(bottomRow, SWT.NONE);
		actionPanel.setLayout(GridLayoutBuilder.create().build());
		actionPanel.setLayoutData(GridDataBuilder.create().fill(true, true).build());
		actionPanel.setBackground(backgroundColor);
		
		final Image back = IconRegistry.image(IconKey.BackArrow);
		final Image next = IconRegistry.image(IconKey.WhiteNextArrow);
		
		actionPanel.addPaintListener(e -> {
			final GC gc = e.gc;
			
			// Reset on each paint: without a Back button the action button starts at x 0.
			actionX = 0;
			
			if (canGoBack()) {
				final String backLabel = "Back";
				// Example at scale 1: if "Back" measures 30 pixels, backWidth is 70 and the action
				// button starts at 80.
				backWidth = scaleX(40) + gc.textExtent(backLabel).x;
				gc.drawImage(back, scaleX(8), scaleY(8));
				gc.setForeground(Theme.color("smooth-border", Display.getCurrent().getSystemColor(SWT.COLOR_GRAY)));
				gc.drawRectangle(0, 0, backWidth, buttonHeight);
				
				actionX = backWidth + scaleX(10);
				
				gc.setForeground(Theme.color("text-alternate", Display.getCurrent().getSystemColor(SWT.COLOR_BLACK)));
				gc.drawText(backLabel, scaleX(10 + back.getImageData().width), buttonTextY);
			}
			
			// Width is the label plus 40 scaled pixels for the 10-pixel text inset, the arrow
			// drawn 14 pixels after the text, and padding.
			actionWidth = scaleX(40) + gc.textExtent(actionLabel).x;
			
			gc.setBackground(actionColor);
			gc.fillRectangle(actionX, 0, actionWidth, buttonHeight);
			
			gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
			gc.setFont(FontSettings.getFont(FontKey.DISMISSIBLE_DIALOG_MAIN_FONT, Display.getCurrent()));
			gc.drawText(actionLabel, actionX + scaleX(10), buttonTextY);
			gc.drawImage(next, actionX + gc.textExtent(actionLabel).x + scaleX(14), scaleY(8));
			// On the last step a Learn more link is drawn 20 scaled pixels right of the action
			// button, and its extent is stored for the click and cursor tests.
			if (isOnLastStep()) {
				gc.setBackground(actionPanel.getBackground());
				gc.setForeground(Theme.color("links", PromptContentFactory.getColor(68, 128, 234)));
				gc.setFont(FontSettings.getFont(FontKey.DISMISSIBLE_DIALOG_MAIN_FONT, Display.getDefault()));
				final String moreLabel = "Learn more";
				learnMoreX = actionX + actionWidth + scaleX(20);
				learnMoreWidth = gc.textExtent(moreLabel).x;
				gc.drawText(moreLabel, learnMoreX, buttonTextY);
			}
		});
		actionPanel.addMouseListener(new ActionMouseListener(this));
		// Mirrors ActionMouseListener's regions so the hand cursor shows only over clickable
		// parts.
		actionPanel.addMouseMoveListener(e -> {
			if (canGoBack()) {
				if (e.x >= 0 && e.x <= backWidth) {
					actionPanel.setCursor(handCursor);
					return;
				} else if (e.x >= actionX && e.x <= actionX + actionWidth) {
					actionPanel.setCursor(handCursor);
					return;
				}
			} else {
				if (e.x >= 0 && e.x <= actionWidth) {
					actionPanel.setCursor(handCursor);
					return;
				} else if (isOnLastStep() && e.x > learnMoreX && e.x < learnMoreX + learnMoreWidth) {
					actionPanel.setCursor(handCursor);
					return;
				}
			}
			actionPanel.setCursor(arrowCursor);
		});
		
		progressPanel = new Composite(bottomRow, SWT.NONE);
		// One column and one dot for each middle step: stepCount - 1 dots, for steps
		// 1..stepCount-1.
		progressPanel.setLayout(GridLayoutBuilder.create().spacing(5, 0).columns(stepCount - 1).build());
		progressPanel.setLayoutData(GridDataBuilder.create().align(SWT.END,  SWT.CENTER).build());
		progressPanel.setBackground(backgroundColor);
		
		for (int i = 0; i < stepCount - 1; ++ i) {
			final Label square = new Label(progressPanel, SWT.NONE);
			square.setImage(progressDotGrey);
			square.setBackground(backgroundColor);
			progressDots.add(square);
		}
		// Hidden at first because step 0 has no Back button; updateProgressDots shows it on middle
		// steps.
		progressPanel.setVisible(false);
		
		return top;
	}
	
	/**
	 * True on the middle steps 1..stepCount-1; step 0 and the last step have no Back button.
	 */
	final boolean canGoBack() {
		return currentStep > 0 && currentStep < stepCount;
	}
	
	/**
	 * The last step is stepCount itself, one past the "Finish" step.
	 */
	final boolean isOnLastStep() {
		return currentStep == stepCount;
	}
	
	/**
	 * Does nothing once the label is disposed. requestLayout lets the wrapped height change, which
	 * reaches resizeShell through the label's resize listener.
	 */
	public void setTitle(String title) {
		if (SwtUtils.isDisposed(titleLabel)) return;
		titleLabel.setText(title);
		titleLabel.requestLayout();
	}
	
	/**
	 * Does nothing once the label is disposed; requestLayout lets the wrapped message take its new
	 * height.
	 */
	public void setMessage(String message) {
		if (SwtUtils.isDisposed(messageLabel)) return;
		messageLabel.setText(message);
		messageLabel.requestLayout();
	}
	
	/**
	 * Lays out the whole tree first so both labels report their wrapped heights, then keeps the
	 * width and sets height to headerHeight plus both heights. With headerHeight 119, a 24-pixel
	 * title and a 60-pixel message give 203.
	 */
	public synchronized void resizeShell() {
		final Shell shell = getShell();
		if (SwtUtils.isDisposed(shell)) return;
		
		shell.layout(true, true);
		height = headerHeight + titleLabel.getBounds().height + messageLabel.getBounds().height;
		shell.setSize(width, height);
	}

	/**
	 * Step 0 shows the tour's own icon and the last step a green tick. Middle steps both exclude
	 * and hide the panel so the text column takes its width, and layout applies the change.
	 */
	private void updateIcon() {
		if (currentStep == 0) {
			((GridData) iconPanel.getLayoutData()).exclude = false;
			iconPanel.setVisible(true);
			iconLabel.setImage(IconRegistry.image(iconKey));
		} else if (currentStep == stepCount) {
			((GridData) iconPanel.getLayoutData()).exclude = false;
			iconPanel.setVisible(true);
			iconLabel.setImage(IconRegistry.image(IconKey.LargeTickGreen));
		} else {
			((GridData) iconPanel.getLayoutData()).exclude = true;
			iconPanel.setVisible(false);
		}
		iconPanel.layout();
	}
	
	/**
	 * On middle steps the dots are shown, with dot i green for step i + 1. Otherwise the panel is
	 * hidden, and on the last step it is also excluded so the bottom row stops reserving space for
	 * it.
	 */
	private void updateProgressDots() {
		if (canGoBack()) {
			progressPanel.setVisible(true);
			for (int i = 0; i < stepCount - 1; ++ i) {
				progressDots.get(i).setImage(currentStep == i + 1 ? progressDotGreen : progressDotGrey);
			}
		} else {
			progressPanel.setVisible(false);
			if (isOnLastStep()) {
				((GridData) progressPanel.getLayoutData()).exclude = true;
			}
		}
		progressPanel.layout();
	}

	public Control createContents(Composite parent) {
		return buildContents(parent);
	}

}
