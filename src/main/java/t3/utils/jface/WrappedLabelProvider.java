/*
 * Adapts a plain label provider to the styled-label interface by wrapping its text in an unstyled
 * StyledString. Images, listeners, label-property checks and disposal all pass straight to the
 * wrapped provider, so the wrapper keeps no state of its own.
 */
package t3.utils.jface;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Lets a plain label provider serve where a styled one is wanted: its text becomes an unstyled
 * {@link StyledString}.
 */
public class WrappedLabelProvider implements IStyledLabelProvider {

    private final ILabelProvider delegate;

    public WrappedLabelProvider(ILabelProvider delegate) {
        this.delegate = delegate;
    }

    @Override
    public StyledString getStyledText(Object element) {
        // A null text from the delegate becomes an empty label instead of being passed on to the
        // StyledString.
        String text = delegate.getText(element);
        return new StyledString(text == null ? "" : text);
    }

    @Override
    public Image getImage(Object element) {
        return delegate.getImage(element);
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
        delegate.addListener(listener);
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
        delegate.removeListener(listener);
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        return delegate.isLabelProperty(element, property);
    }

    @Override
    public void dispose() {
        // Disposing the wrapper disposes the delegate too, so a delegate shared elsewhere must not
        // be used afterwards.
        delegate.dispose();
    }
}
