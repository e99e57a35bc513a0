/*
 * Describes a script unit's connection as a server > database > collection path. It reads the
 * names and colors from the wrapped ConnectionSource on every call, so it reflects the source's
 * current values. describe gives plain text, and describeStyled gives the same path with the
 * database and collection parts colored.
 */
package t3.eldanex.gui.connselect.model;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;

import t3.utils.swt.StyledTextUtils;
import t3.utils.export.ImportDescriptor;
import t3.utils.export.sources.ConnectionSource;

public class ConnectionPathDescriptor implements ImportDescriptor {
    // field name is looked up by name in ScriptJob.registerConverters
    private final ConnectionSource ano;

    public ConnectionPathDescriptor(ConnectionSource connection) {
        this.ano = connection;
    }

    @Override
    public String describe() {
        // The collection is added only when the database name is not blank. For server srv,
        // database shop and collection orders the result is srv > shop > orders; with a blank
        // database it is just srv.
        StringBuilder prefix = new StringBuilder(getServerName());
        if (StringUtils.isNotBlank(getDatabaseName())) {
            prefix.append(" > ").append(getDatabaseName());
            if (StringUtils.isNotBlank(getCollectionName())) {
                prefix.append(" > ").append(getCollectionName());
            }
        }
        return prefix.toString();
    }

    @Override
    public StyledString describeStyled() {
        StyledString descr = new StyledString(getServerName());
        if (StringUtils.isNotBlank(getDatabaseName())) {
            descr.append(" > ").append(StyledTextUtils.colored(getDatabaseName(), getDatabaseColor()));
            if (StringUtils.isNotBlank(getCollectionName())) {
                descr.append(" > ").append(StyledTextUtils.colored(getCollectionName(), getCollectionColor()));
            }
        }
        return descr;
    }

    @Override
    public String getDatabaseName() {
        return ano.getDatabaseName();
    }

    @Override
    public String getCollectionName() {
        return ano.getCollectionName();
    }

    @Override
    public String getDatabaseColor() {
        return ano.getDatabaseColor();
    }

    @Override
    public String getCollectionColor() {
        return ano.getCollectionColor();
    }

    @Override
    public String getServerName() {
        return ano.getServerName();
    }
}
