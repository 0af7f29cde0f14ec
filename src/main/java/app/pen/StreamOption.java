package app.pen;

/**
 * Options of PenManager.resumeStream(); the stream has none yet, so callers pass null.
 */
public class StreamOption
{
}
