/*
 * txtmark Decorator that writes almost no markup, so converted Markdown comes out close to plain
 * text. Paragraphs end with a blank line. Headline output starts with a "<REMOVE" marker, and
 * image output is wrapped between "<REMOVE" and ">". Every other element, from lists and links to
 * emphasis and code, adds nothing of its own around its content.
 */
package t3.utils.gui.dialogs;

import com.github.rjeschke.txtmark.Decorator;

class StrippingMarkdownDecorator implements Decorator {
    final Object owner;

    StrippingMarkdownDecorator(final Object owner) {
        this.owner = owner;
    }

    @Override
    public void openParagraph(final StringBuilder out) {
    }

    @Override
    public void closeParagraph(final StringBuilder out) {
        // Two newlines leave a blank line between paragraphs, which is the only separation the
        // output keeps.
        out.append("\n\n");
    }

    @Override
    public void openBlockquote(final StringBuilder out) {
    }

    @Override
    public void closeBlockquote(final StringBuilder out) {
    }

    @Override
    public void openCodeBlock(final StringBuilder out) {
    }

    @Override
    public void closeCodeBlock(final StringBuilder out) {
    }

    @Override
    public void openCodeSpan(final StringBuilder out) {
    }

    @Override
    public void closeCodeSpan(final StringBuilder out) {
    }

    @Override
    public void openHeadline(final StringBuilder out, final int level) {
        // Only an opening marker is written; closeHeadline adds nothing.
        out.append("<REMOVE");
    }

    @Override
    public void closeHeadline(final StringBuilder out, final int level) {
    }

    @Override
    public void openStrong(final StringBuilder out) {
    }

    @Override
    public void closeStrong(final StringBuilder out) {
    }

    @Override
    public void openEmphasis(final StringBuilder out) {
    }

    @Override
    public void closeEmphasis(final StringBuilder out) {
    }

    @Override
    public void openSuper(final StringBuilder out) {
    }

    @Override
    public void closeSuper(final StringBuilder out) {
    }

    @Override
    public void openOrderedList(final StringBuilder out) {
    }

    @Override
    public void closeOrderedList(final StringBuilder out) {
    }

    @Override
    public void openUnorderedList(final StringBuilder out) {
    }

    @Override
    public void closeUnorderedList(final StringBuilder out) {
    }

    @Override
    public void openListItem(final StringBuilder out) {
    }

    @Override
    public void closeListItem(final StringBuilder out) {
    }

    @Override
    public void horizontalRuler(final StringBuilder out) {
    }

    @Override
    public void openLink(final StringBuilder out) {
    }

    @Override
    public void closeLink(final StringBuilder out) {
    }

    @Override
    public void openImage(final StringBuilder out) {
        // Starts the marker that closeImage ends with ">", enclosing whatever txtmark writes for
        // the image in between.
        out.append("<REMOVE");
    }

    @Override
    public void closeImage(final StringBuilder out) {
        out.append(">");
    }
}
