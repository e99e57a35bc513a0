package t3.utils.io.exchange.task;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import app.utils.document.DocumentField;
import t3.utils.docsource.DataSource;
import t3.utils.docsource.DocumentCursor;
import t3.utils.io.exchange.target.ExportTarget;

/**
 * Moves documents from a source to a target (an export, a copy or an import).
 */
public class ExchangeTask {

    private final String name;
    private final DataSource source;
    private final ExportTarget target;

    public ExchangeTask(String name, DataSource source, ExportTarget target) {
        this.name = name;
        this.source = source;
        this.target = target;
    }

    public String getName() {
        return name;
    }

    /**
     * Copies every document of the source to the target.
     *
     * @param progress  gets (documents done, total or a negative value when unknown)
     * @param cancelled checked between documents
     * @return the number of documents moved
     */
    public long run(BiConsumer<Long, Long> progress, BooleanSupplier cancelled) throws Exception {
        long total = source.count();
        long done = 0;
        try {
            // the source is read before the target is opened (an open may drop or clear it)
            DocumentCursor cursor = source.cursor();
            target.open();
            while (cursor.hasNext()) {
                if (cancelled.getAsBoolean()) {
                    throw new InterruptedException("Cancelled");
                }
                DocumentField document = cursor.next();
                target.write(document);
                done++;
                progress.accept(done, total);
            }
        } finally {
            source.close();
        }
        target.close();
        return done;
    }
}
