package standin.mongo;

import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

/**
 * Part of the MongoDB stand-in: server commands the in-memory server lacks; a handler answers the
 * commands it knows and returns null for the others.
 */
public interface CommandHandler {

    Document handle(Channel channel, String database, String command, Document query);
}
