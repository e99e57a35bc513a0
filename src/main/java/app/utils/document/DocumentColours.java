package app.utils.document;

/** TODO */
public class DocumentColours {
}
