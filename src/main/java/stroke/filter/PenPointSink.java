/*
 * Receives, in order, each point that a stroke filter lets through.
 */
package stroke.filter;

public interface PenPointSink {
    void emit(StrokePoint point);
}
