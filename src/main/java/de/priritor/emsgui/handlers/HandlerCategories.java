/*
 * String constants naming handler categories, each value carrying a WP_ prefix.
 */
package de.priritor.emsgui.handlers;

public interface HandlerCategories {
	String BROWSERS = "WP_Browsers";
	String MULTIMEDIA_PLAYERS = "WP_MultimediaPlayers";
	String INSTANT_MESSENGERS = "WP_InstantMessengers";
	String FILESHARING = "WP_FilesharingTools";
}
