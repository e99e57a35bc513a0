package app.searchindex;

import java.util.function.Function;

/// Lightweight column descriptor for [IndexDetailsDialog]'s host-status table.
///
/// Each value function is a method reference onto [IndexDescriptor], which keeps the per-column projection
/// declarative.
final class TableColumnSpec {

	final String title;
	final Function<IndexDescriptor, String> valueFunction;
	/**
	 * The relative share passed to ColumnWeightData; it only means something compared with the
	 * other columns' weights.
	 */
	final int weight;

	TableColumnSpec(String title, Function<IndexDescriptor, String> valueFunction, int weight) {
		this.title = title;
		this.valueFunction = valueFunction;
		this.weight = weight;
	}
}
