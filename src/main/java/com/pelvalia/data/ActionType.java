/*
 * Lists the kinds of action that ActionFactory.getActionType picks between.
 */
package com.pelvalia.data;

public enum ActionType {
	AUDIO,
	VIDEO,
	LINK,
	LAYAR,
	ASYNC,
	SHARE,
	VCARD,
	AR,
	CUSTOM
;
}
