/*
 * Marks a licence as a trial by answering isTrial with true.
 */
package t3.common.license;

/**
 * Licence information of an evaluation (trial) of the product; it carries the user's contact
 * details.
 */
public interface EvaluationInfo extends DisplayInfoProvider {

    @Override
    default boolean isTrial() {
        return true;
    }
}
