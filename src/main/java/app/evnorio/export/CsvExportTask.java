/*
 * Writes diff pairs from a DocPairRetriever as CSV, either to a file or to the clipboard, using
 * the delimiter, quote and record separator from the export options. run is the entry point. It
 * writes two header lines with the connection names, a blank line and a column header, then one
 * record per non-null pair, reporting progress through the listener. The cancel, progress and
 * status fields are volatile so another thread can stop the loop and poll progress while run
 * works.
 */
package app.evnorio.export;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.pmw.tinylog.Logger;

import app.evnorio.DocPairRetriever;
import t3.compare.ui.export.ExportOptions;
import t3.compare.ui.result.DiffResult;
import app.eldanex.gui.AppWindow;
import app.utils.Clipboard2;
import t3.utils.bson.TextExtractor;
import app.utils.docsview.Exportable;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.document.SyncState;

public class CsvExportTask implements Exportable {
	
	private DocPairRetriever pairRetriever;
	private final String sourceName;
	private final String targetName;
	private final ExportOptions options;
	
	private volatile boolean cancelled = false;
	private volatile boolean finished = false;
	private volatile boolean failed = false;
	private volatile long written = 0;
	private volatile long total;
	
	private ExportListener listener = new NoOpExportListener(this);
	
	public CsvExportTask(final DocPairRetriever pairRetriever, final String sourceName, 
			final String targetName, final ExportOptions options) {
		this.pairRetriever = pairRetriever;
		this.sourceName = sourceName;
		this.targetName = targetName;
		this.options = options;
		// Total is the retriever's row count taken at construction; rows whose pair comes back
		// null are not written, so written can end below it.
		total = pairRetriever.totalCount();
	}
	
	@Override
	public void run() {
		if(options.toClipboard) {
			writeClipboard();
			
		} else {
			writeFile();
		}
		// finished is set and onFinished fired even after an error was reported through onError.
		finished = true;
		listener.onFinished();
	}
	
	private void writeFile() {
		CSVFormat csvFormat = CSVFormat.EXCEL.withRecordSeparator(options.recordSeparator)
				.withDelimiter(options.delimiter).withQuote(options.quoteChar);
		
		try (final CSVPrinter printer = new CSVPrinter(new FileWriter(new File(options.fileName)), csvFormat)) {
			writeRows(printer);
			
		} catch (IOException e) {
			failed = true;
			listener.onError(e);
			Logger.error(e.getMessage());
		}
	}
	
	private void writeClipboard() {
		CSVFormat csvFormat = CSVFormat.EXCEL.withRecordSeparator(options.recordSeparator)
				.withDelimiter(options.delimiter).withQuote(options.quoteChar);
		
		final StringWriter writer = new StringWriter();
		
		try (final CSVPrinter printer = new CSVPrinter(new BufferedWriter(writer), csvFormat)) {
			writeRows(printer);
			
			printer.flush();
			
			// The copy is posted to the display thread and runs after this method returns, so the
			// task can already be marked finished before the text reaches the clipboard.
			AppWindow.getShell().getDisplay().asyncExec(() -> {
				try {
					Clipboard2.copyText(writer.toString());
					
				} catch (Exception e) {
					listener.onError(e);
					Logger.error(e.getMessage());
				}
			});
			
		} catch (IOException e) {
			listener.onError(e);
			Logger.error(e.getMessage());
		}
	}
	
	private void writeRows(final CSVPrinter printer) throws IOException {
		printer.printRecord(new Object[] {"Source Connection", "Target Connection"});
		printer.printRecord(new Object[] {sourceName, targetName});
		printer.println();
		
		final List colNames = new ArrayList<>();
		final TextExtractor converter = new TextExtractor();
		
		// Each requested field becomes two adjacent columns, so field "a" gives src_a then tgt_a,
		// and row values follow the same order.
		for(String field : (List<String>) options.fields) {
			colNames.add("src_" + field);
			colNames.add("tgt_" + field);
		}
		printer.printRecord(colNames);
		
		// Iteration continues from the retriever's current position; a cancel stops before the
		// next pair and leaves records already printed in the output.
		while(pairRetriever.hasMore()) {
			if(cancelled) {
				return;
			}
			
			final DiffResult pair = pairRetriever.buildNextPair();
			if(pair != null) {
				final List values = new ArrayList<>();
				
				for(String field : (List<String>) options.fields) {
					final DocumentField srcField = pair.getSource();
					final FieldNode src = srcField.resolve(field);
					
					final DocumentField tgtField = pair.getTarget();
					final FieldNode tgt = tgtField.resolve(field);
					
					// A source value counts as missing when the path does not resolve, or when the
					// root or the resolved node is marked as the empty source side of a
					// target-only pair. It is then written as a description or the text "null".
					if(src == null || SyncState.TARGET_ONLY_SOURCE_SIDE.equals(srcField.getComparison()) ||
							SyncState.TARGET_ONLY_SOURCE_SIDE.equals(src.getComparison())) {
						if(options.describeMissing) {
							values.add("No source field matched");
						} else {
							values.add("null");
						}
					} else if(options.plainStrings && 
							(src.getFieldType() == FieldType.STRING || 
							src.getFieldType() == FieldType.SYMBOL)) {
						// plainStrings applies only to string and symbol fields; every other type
						// takes formattedValue.
						values.add(converter.plainValue(src));
					} else {
						values.add(converter.formattedValue(src));
					}
					
					// The target column mirrors the source rules, using the source-only marker for
					// the empty target side.
					if(tgt == null || SyncState.SOURCE_ONLY_TARGET_SIDE.equals(tgtField.getComparison()) ||
							SyncState.SOURCE_ONLY_TARGET_SIDE.equals(tgt.getComparison())) {
						if(options.describeMissing) {
							values.add("No target field matched");
						} else {
							values.add("null");
						}
					} else if(options.plainStrings && 
							(tgt.getFieldType() == FieldType.STRING || 
							tgt.getFieldType() == FieldType.SYMBOL)) {
						values.add(converter.plainValue(tgt));
					} else {
						values.add(converter.formattedValue(tgt));
					}
				}
				printer.printRecord(values);
				
				written++;
				listener.update();
			}
		}  
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public boolean isFailed() {
		return failed;
	}

	@Override
	public void cancel() {
		cancelled = true;
		listener.onCancelled();
	}

	@Override
	public long getTotal() {
		return total;
	}

	@Override
	public long getWritten() {
		return written;
	}
	
	public void setListener(final ExportListener listener) {
		this.listener = listener;
	}

}
