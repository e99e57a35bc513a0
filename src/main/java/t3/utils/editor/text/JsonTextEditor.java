package t3.utils.editor.text;

/* SKELETON */
public class JsonTextEditor {
}
