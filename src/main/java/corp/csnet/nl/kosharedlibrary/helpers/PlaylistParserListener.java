/*
 * Callback that receives the result string when a PlaylistParser run finishes.
 */
package corp.csnet.nl.kosharedlibrary.helpers;

public interface PlaylistParserListener {
	void onTaskCompleted(String result);
}
