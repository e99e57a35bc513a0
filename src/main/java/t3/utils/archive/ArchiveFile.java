package t3.utils.archive;

/** TODO */
public class ArchiveFile {
}
