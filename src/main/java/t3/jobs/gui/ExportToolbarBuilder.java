package t3.jobs.gui;

/** SKEL-IMPORT */
public class ExportToolbarBuilder {
}
