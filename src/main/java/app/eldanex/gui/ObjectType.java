/*
 * Four plain constants with no data or behaviour attached.
 */
package app.eldanex.gui;

/**
 * Kind of server object a tab or header shows, which decides the icon and what can be edited.
 */
public enum ObjectType
{
	NONE,
	COLLECTION,
	COLLECTION_MODIFIABLE,
	VIEW
}
