/*
 * A one-argument callback whose apply may throw IOException, usable as a lambda.
 */
package t3.utils.connman.mongodb;

import java.io.IOException;

@FunctionalInterface
public interface IoConsumer<T> {

	void apply(T t) throws IOException;
}
