/*
 * Three node kinds, group, field and attribute, for classifying tree entries.
 */
package app.searchindex;

enum TreeNodeKind { GROUP, FIELD, ATTRIBUTE }
