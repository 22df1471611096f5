/*
 * Enumerates ten media player lifecycle states; nothing here enforces transitions between them.
 */
package corp.csnet.nl.kosharedlibrary.helpers;

public enum MediaPlayerState {

    IDLE,
    INITIALIZED,
    PREPARING,
    PREPARED,
    STARTED,
    PAUSED,
    STOPPED,
    ERROR,
    PLAYBACK_COMPLETED,
    END

} //END OF ENUM
