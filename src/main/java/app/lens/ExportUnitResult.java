/*
 * Record for one checked export unit. toUnit builds the CsvExportTask and always passes a null
 * project id.
 */
package app.lens;

import java.util.List;

/**
 * One export task that passed the checks: its format, source collection, managed connection and
 * file name; turned into the task sent to the task server.
 */
record ExportUnitResult(ExportFormatSettings format, String database, String collection,
    ConnectionSettings connection, String fileName)
{
    List<String> warnings()
    {
        return format.warnings();
    }

    /**
     * @param taskName the program's task name, or null
     */
    CsvExportTask toUnit(String taskName)
    {
        // For database shop, collection users and file users.csv, the code is "Export shop.users
        // to users.csv". The description comes from ExportPlanner.describeStorage.
        return new CsvExportTask("Export " + database + "." + collection + " to " + fileName,
            ExportPlanner.describeStorage(taskName, fileName), null, connection.connectionId(), database, collection,
            format.format(), fileName);
    }
}
