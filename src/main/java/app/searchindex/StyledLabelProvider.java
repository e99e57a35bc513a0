package app.searchindex;

import java.util.function.Function;

import org.eclipse.jface.viewers.StyledString;

import app.utils.swt.StyledLabelBase;

/**
 * A styled-string label provider that provides a styled representation of
 * a given object using a mapping function.
 */
class StyledLabelProvider extends StyledLabelBase 
{
	final Function<Object, StyledString>	textFunction;
	
	final SearchIndexView indexViewer;
	
	StyledLabelProvider(SearchIndexView indexViewer, Function<Object, StyledString> textFunction)
	{
		this.indexViewer	= indexViewer;
		this.textFunction	= textFunction;
	}
	
    @Override
    public StyledString getStyledText(Object element) 
    {
    	// Delegates entirely to the function. Null elements and null results are handled there.
    	return textFunction.apply(element);
    }
}
