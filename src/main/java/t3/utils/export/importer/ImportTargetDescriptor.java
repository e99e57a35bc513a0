/*
 * Describes the import target by reading the ImportTargetPage's connection state on every call
 * instead of caching it. With no connection node selected, it asks for a connection, returns a
 * null name and reports not read-only.
 */
package t3.utils.export.importer;

import app.utils.AppRuntime;
import app.utils.Feature;
import t3.utils.export.ImportDescriptor;
import t3.utils.export.connection.ConnectionInfo;

class ImportTargetDescriptor implements ImportDescriptor {

	final ImportTargetPage context;

	ImportTargetDescriptor(ImportTargetPage page) {
		context = page;
	}


	@Override
	public String getDescription() {
		final ConnectionInfo target = context.getConnectionInfo();
		return target == null ? "" : target.getLabel();
	}


	@Override
	public String getConnectionName() {
		if(context.connectionNode != null) {
			return context.connectionNode.getConnection().getName();
		}
		else
			return null;
	}


	@Override
	public String getErrorMessage() {
		if(context.connectionNode == null) {
			return "Select target connection";
		}
		return null;
	}


	@Override
	public boolean isReadOnly() {
		if(context.connectionNode != null) {
			// Read-only only when the READ_ONLY_LOCK feature is present and the selected
			// connection itself is locked.
			return AppRuntime.hasFeature(Feature.READ_ONLY_LOCK) && context.connectionNode.getConnection().isLocked();
		}
		else
			return false;
	}

}
