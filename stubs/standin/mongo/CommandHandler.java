package standin.mongo;

import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

/**
 * Server commands the in-memory server lacks, added by the stand-in: a handler answers the
 * commands it knows and returns null for the others.
 */
public interface CommandHandler {

    Document handle(Channel channel, String database, String command, Document query);
}
