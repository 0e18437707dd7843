/*
 * Two call kinds, voice and CSD, as plain enum constants.
 */
package dorneza;

public enum CallType {
	VOICE,
	CSD
}
