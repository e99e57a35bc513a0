/*
 * Persistence descriptor that wraps a CsvImportJob and reports its type as "CSVImportTask".
 */
package task.model;

import t3.utils.persistence.DescriptorBase;

class CsvImportTaskNode extends DescriptorBase {

    final CsvImportJob delegate;

    CsvImportTaskNode(CsvImportJob delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getType() {
        return "CSVImportTask";
    }
}
