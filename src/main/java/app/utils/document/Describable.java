/*
 * A single-method contract for anything that can give a user-facing description string.
 */
package app.utils.document;

/**
 * Something with a user-facing description.
 */
public interface Describable
{
  String getDescription();
}
