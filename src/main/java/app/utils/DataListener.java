/*
 * Chains three default methods, onDataChanged to onObjectChanged to onSourceChanged, which does
 * nothing; overriding any one of them catches calls made to it and to those before it in the
 * chain.
 */
package app.utils;

/**
 * Told when an object it watches (e.g. a data masking unit) has changed. Implementors override
 * the method under the name they use; each default hands on to the next.
 */
public interface DataListener {

    default void onDataChanged(Object source) {
        onObjectChanged(source);
    }

    default void onObjectChanged(Object source) {
        onSourceChanged(source);
    }

    default void onSourceChanged(Object source) {
    }
}
