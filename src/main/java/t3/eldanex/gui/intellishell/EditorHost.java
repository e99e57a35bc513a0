/*
 * Wraps a JFace SourceViewer in a composite with a fill layout and gives the IntelliShell tab
 * access to its text: the whole script, the selection, the statement at the caret, and insertion
 * at the caret. Code completion stays off until setCompletionProcessor installs a ContentAssistant
 * through the viewer's configuration. The Ctrl+Space listener set up in the constructor only acts
 * once that assistant exists. The setFocus override keeps focus requests away from a disposed
 * widget.
 */
package t3.eldanex.gui.intellishell;

import java.util.function.Consumer;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The script editor of an IntelliShell tab: a source viewer with code completion (Ctrl+Space, and
 * automatically after '.'), that also takes snippets pasted into it at the caret.
 */
class EditorHost extends Composite {

    private final SourceViewer viewer;
    /**
     * Null until setCompletionProcessor runs, which is why the key listener checks it.
     */
    private ContentAssistant assistant;
    /** Inserts text at the caret, e.g. a snippet chosen from a link. */
    Consumer<String> pasteHandler;

    EditorHost(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        viewer = new SourceViewer(this, null, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        // Starts with an empty document, so getText and getStatementAtCaret always have a document
        // to read.
        viewer.setDocument(new Document(""));
        viewer.getTextWidget().setFont(JFaceResources.getTextFont());
        viewer.getTextWidget().setTabs(2);
        pasteHandler = this::insert;
        // Ctrl+Space lists the completions, once a processor is set (the viewer itself has no assistant).
        viewer.getTextWidget().addVerifyKeyListener(e -> {
            // MOD1 is Ctrl, or Command on macOS; setting doit to false keeps the space from being
            // typed.
            if (e.keyCode == ' ' && (e.stateMask & SWT.MOD1) != 0) {
                e.doit = false;
                if (assistant != null) {
                    assistant.showPossibleCompletions();
                }
            }
        });
    }

    StyledText getTextWidget() {
        return viewer.getTextWidget();
    }

    SourceViewer getViewer() {
        return viewer;
    }

    String getText() {
        return viewer.getDocument().get();
    }

    void setText(String text) {
        // Null is stored as an empty script.
        viewer.getDocument().set(text == null ? "" : text);
    }

    /** The selected text, or "" when nothing is selected. */
    String getSelectedText() {
        return viewer.getTextWidget().getSelectionText();
    }

    /**
     * The statement at the caret: the lines around it up to the nearest empty lines.
     */
    String getStatementAtCaret() {
        IDocument doc = viewer.getDocument();
        // The limit -1 keeps trailing empty strings, so the array has one entry per widget line,
        // including a last empty line, and the caret's line index points into it.
        String[] lines = doc.get().split("\n", -1);
        int line = viewer.getTextWidget().getLineAtOffset(viewer.getTextWidget().getCaretOffset());
        int first = line;
        // e.g. with the lines "a", "b", "", "c" and the caret on "b", first moves back to "a" and
        // last stops before the empty line, giving "a\nb"; with the caret on the empty line the
        // result is "" after trim.
        while (first > 0 && !lines[first - 1].isBlank()) {
            first--;
        }
        int last = line;
        while (last < lines.length - 1 && !lines[last + 1].isBlank()) {
            last++;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = first; i <= last && i < lines.length; i++) {
            sb.append(lines[i]).append('\n');
        }
        return sb.toString().trim();
    }

    /** Inserts the text at the caret, replacing the selection. */
    void insert(String text) {
        if (text == null) {
            return;
        }
        StyledText widget = viewer.getTextWidget();
        Point selection = widget.getSelection();
        // The selection point holds the start and end offsets, which are equal when nothing is
        // selected, so the call is then a plain insert; e.g. selection (3, 7) and text "abc"
        // replace four characters and put the caret at 6.
        widget.replaceTextRange(selection.x, selection.y - selection.x, text);
        widget.setCaretOffset(selection.x + text.length());
        widget.setFocus();
    }

    /** Turns code completion on with the processor (replacing an earlier one). */
    void setCompletionProcessor(IContentAssistProcessor processor) {
        if (assistant != null) {
            // The previous assistant was installed through the earlier configuration, so the
            // viewer is unconfigured before the new one is set.
            viewer.unconfigure();
        }
        ContentAssistant created = new ContentAssistant();
        created.setContentAssistProcessor(processor, IDocument.DEFAULT_CONTENT_TYPE);
        created.enableAutoActivation(true);
        // The delay, in milliseconds, before proposals appear on their own.
        created.setAutoActivationDelay(300);
        assistant = created;
        // Installed through the viewer's configuration, so that the viewer's content assist operation
        // (which the asynchronous processor uses to show its proposals) works.
        viewer.configure(new org.eclipse.jface.text.source.SourceViewerConfiguration() {
            @Override
            public org.eclipse.jface.text.contentassist.IContentAssistant getContentAssistant(
                    org.eclipse.jface.text.source.ISourceViewer sourceViewer) {
                return created;
            }
        });
    }

    @Override
    public boolean setFocus() {
        // While the tab is disposed, SWT moves the focus here after the viewer's widget is gone.
        org.eclipse.swt.custom.StyledText text = viewer.getTextWidget();
        return text != null && !text.isDisposed() && text.setFocus();
    }
}
