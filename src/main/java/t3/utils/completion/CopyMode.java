/*
 * Carries one chain step as a name, a kind and a set of types; the two-argument constructor gives
 * the step an empty, immutable type set.
 */
package t3.utils.completion;

import java.util.Set;

/**
 * One step of a shell expression chain being resolved for completion: the member name, how it is reached (plain
 * identifier, call, index access...) and the types already known for its result.
 */
final class CopyMode
{
	final String name;
	final CompletionContextKind kind;
	final Set<String> types;

	CopyMode(String name, CompletionContextKind kind)
	{
		this(name, kind, Set.of());
	}

	CopyMode(String name, CompletionContextKind kind, Set<String> types)
	{
		this.name = name;
		this.kind = kind;
		// Stored as passed, without a copy.
		this.types = types;
	}
}
