package sync;

/**
 * Stand-in for the pen SDK's lock object (outside code); its callers only create it.
 */
public class SyncLock {
}
