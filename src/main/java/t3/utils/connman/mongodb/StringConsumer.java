/*
 * Package-private callback taking one string, allowed to throw IOException.
 */
package t3.utils.connman.mongodb;

import java.io.IOException;

interface StringConsumer {
	void accept(String value) throws IOException;
}
