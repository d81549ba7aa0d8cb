package playback;

/** The remote control of the player. Nothing of it is called yet. */
public class RemoteController {
}
