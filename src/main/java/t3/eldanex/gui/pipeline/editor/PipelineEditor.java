package t3.eldanex.gui.pipeline.editor;

/**
 * Marks an editor of an aggregation pipeline: an AI helper answer changes its pipeline.
 */
public interface PipelineEditor {
}
