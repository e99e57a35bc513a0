package t3.utils.export;

/**
 * Where an import reads its data from or an export writes it to: a file or the clipboard. The concrete
 * endpoints (file source, file target, clipboard) implement this; planners tell them apart by type.
 */
public interface ImportDialog
{
}
