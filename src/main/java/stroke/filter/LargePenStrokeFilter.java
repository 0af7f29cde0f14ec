/*
 * Filters a stream of pen points, holding each one back until the next arrives so it can be judged
 * against its neighbours, and forwards the points that pass to a PenPointSink. The window holds
 * confirmed (the stroke's first point or the last one kept), pending (the point under judgement)
 * and the incoming point. Flags track how far the current stroke has got. A DOWN opens a stroke,
 * MOVE and START points slide the window, and an UP flushes the window and resets it to blank
 * points.
 */
package stroke.filter;

import stroke.model.PenAction;

public class LargePenStrokeFilter {
    // The same blank point an UP leaves, so a first stroke whose DOWN never arrived is handled
    // like any later one.
    private StrokePoint confirmed = new StrokePoint(0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0);
    private StrokePoint pending;
    private StrokePoint downPoint;
    private StrokePoint movePoint;

    /**
     * Cleared by the first START after a DOWN, and that START replaces confirmed. Only a DOWN sets
     * it again, so later START points are handled as MOVEs.
     */
    private boolean needsFirst = true;
    /**
     * needsSecond means no second point has arrived yet, and needsThird means the third point has
     * not been judged yet; both UP and DOWN set them back to true.
     */
    private boolean needsSecond = true;
    private boolean needsThird = true;

    private PenPointSink sink;

    public LargePenStrokeFilter(PenPointSink sink) {
        this.sink = sink;
    }

    /**
     * Rejects any point whose rawX is above 16384 or whose rawY is above 262143.
     */
    private boolean isInBounds(StrokePoint p) {
        return p.rawX > 16384 || p.rawY > 262143 ? false : true;
    }

    /**
     * Returns true when current may be kept: x must be in 1..15070 and y in 1..8480, and confirmed
     * and pending must not both lie on one side of it by more than 10 on either axis. Example: x
     * values 100 and 120 with current 150 give (50)(30) > 0, and both gaps are over 10, so the
     * result is false.
     */
    private boolean isOutlierAtEnd(StrokePoint confirmed, StrokePoint pending, StrokePoint current) {
        if(confirmed == null || pending == null || current == null)
            return false;

        if(current.x > 1507*10 || current.x < 1 || current.y > 848*10 || current.y < 1)
            return false;

        if( (current.x - confirmed.x)*(current.x - pending.x) > 0
                && Math.abs(current.x - confirmed.x) > 10
                && Math.abs(current.x - pending.x) > 10)
            return false;

        // Returns true unless y is a spike; only a y-spike falls through to the false below.
        if( !((current.y - confirmed.y)*(current.y - pending.y) > 0)
                || Math.abs(current.y - confirmed.y) <= 10
                || Math.abs(current.y - pending.y) <= 10)
            return true;

        return false;

    }

    /**
     * Applies the same test centred on pending. For example, x values 100 and 200 with current 110
     * give (-100)(-90) > 0, so pending is rejected.
     */
    private boolean isOutlierAtMiddle(StrokePoint confirmed, StrokePoint pending, StrokePoint current) {

        if(confirmed == null || pending == null || current == null)
            return false;

        if(pending.x > 1507*10 || pending.x < 1 || pending.y > 848*10 || pending.y < 1)
            return false;

        if( (confirmed.x - pending.x) * (current.x - pending.x) > 0
                && Math.abs(confirmed.x - pending.x) > 10
                && Math.abs(current.x - pending.x) > 10)
            return false;

        if( !((confirmed.y - pending.y) * (current.y - pending.y) > 0)
                || Math.abs(confirmed.y - pending.y) <= 10
                || Math.abs(current.y - pending.y) <= 10)
            return true;

        return false;
    }

    /**
     * Applies the same test centred on confirmed. A blank confirmed has x 0, so this returns
     * false.
     */
    private boolean isOutlierAtStart(StrokePoint confirmed, StrokePoint pending, StrokePoint current) {

        if(confirmed == null || pending == null || current == null)
            return false;

        if(confirmed.x > 1507*10 || confirmed.x < 1 || confirmed.y > 848*10 || confirmed.y < 1)
            return false;

        if( (current.x - confirmed.x) * (pending.x - confirmed.x) > 0
                && Math.abs(current.x - confirmed.x) > 10
                && Math.abs(confirmed.x - pending.x) > 10)
            return false;

        if( !((current.y - confirmed.y) * (pending.y - confirmed.y) > 0)
                || Math.abs(current.y - confirmed.y) <= 10
                || Math.abs(confirmed.y - pending.y) <= 10)
            return true;

        return false;
    }

    /**
     * Synchronized, so the window and flags change under one lock, and that lock is still held
     * while sink.emit runs.
     */
    public synchronized void accept(StrokePoint point) {
        // An out-of-bounds point is dropped before any state changes, so it neither advances nor
        // ends a stroke.
        if(!isInBounds(point))
            return;

        if (PenAction.isDown(point.action)) {
            // The DOWN is not emitted yet. It goes out later if kept; otherwise a relabelled or
            // copied point opens the stroke.
            needsFirst = true;
            needsSecond = true;
            needsThird = true;
            confirmed = point;
        } else if (PenAction.isMove(point.action) || PenAction.isStart(point.action)) {//MOVE
            if(PenAction.isStart(point.action) && needsFirst) {
                confirmed = point;
                needsFirst = false;

            } else if (needsSecond) {
                pending = point;
                needsSecond = false;
            } else if (needsThird) {//左侧补点
                // On the third point, confirmed is judged first and, if kept, emitted before
                // pending is judged.
                boolean ol1 = isOutlierAtStart(confirmed, pending, point);
                if(ol1) {
                    sink.emit(confirmed);

                    if(isOutlierAtMiddle(confirmed, pending, point)) {
                        sink.emit(pending);
                        confirmed = pending;
                        pending = point;
                    } else {
                        pending = point;
                    }
                } else {
                    // If the DOWN is rejected, pending is relabelled DOWN in place and emitted, so
                    // the stroke still opens.
                    if(PenAction.isDown(confirmed.action)) {
                        pending.action = PenAction.PEN_ACTION_DOWN.code();
                        sink.emit(pending);
                    }
                    confirmed = pending;
                    pending = point;
                }
                needsThird = false;
            } else {
                // A kept pending is emitted and becomes the anchor. A rejected pending is
                // overwritten, so the next point is judged against the same confirmed.
                boolean result = isOutlierAtMiddle(confirmed, pending, point);
                if (result) {
                    sink.emit(pending);
                    confirmed = pending;
                    pending = point;
                } else {
                    pending = point;
                }
            }
        } else if (PenAction.isUp(point.action) || PenAction.isStart(point.action)) {//UP
            // No second point arrived, so a MOVE copy of confirmed fills pending. With zero
            // differences, the middle check passes whenever that point is in range.
            if(needsSecond) {
                pending = new StrokePoint(confirmed.x, confirmed.y, confirmed.toolType, PenAction.PEN_ACTION_MOVE.code(), confirmed.timeMillis,
                        confirmed.velocityX, confirmed.velocityY, confirmed.rawX, confirmed.rawY,
                        confirmed.width, confirmed.height, confirmed.pressure, confirmed.tilt, confirmed.orientation);
            }

            // Becomes false only when confirmed holds a DOWN that the start check rejected. The
            // kept middle or end point then goes out first as a DOWN copy.
            boolean hasSentFirst = true;

            if(needsThird && PenAction.isDown(confirmed.action)) {
                boolean ol = isOutlierAtStart(confirmed, pending, point);
                hasSentFirst = false;
                if(ol) {
                    sink.emit(confirmed);
                    hasSentFirst = true;
                }
            }

            boolean hasSentSecond = false;

            boolean ol2 = isOutlierAtMiddle(confirmed, pending, point);
            if (ol2) {

                if(!hasSentFirst) {
                    downPoint = new StrokePoint(pending.x, pending.y, pending.toolType, PenAction.PEN_ACTION_DOWN.code(), pending.timeMillis,
                            pending.velocityX, pending.velocityY, pending.rawX, pending.rawY,
                            pending.width, pending.height, pending.pressure, pending.tilt, pending.orientation);
                    sink.emit(downPoint);
                }

                sink.emit(pending);
                hasSentSecond = true;
            }

            boolean ol3 = isOutlierAtEnd(confirmed, pending, point);
            if (ol3) {

                if(!hasSentFirst && !hasSentSecond) {
                    downPoint = new StrokePoint(point.x, point.y, point.toolType, PenAction.PEN_ACTION_DOWN.code(), point.timeMillis,
                            point.velocityX, point.velocityY, point.rawX, point.rawY,
                            point.width, point.height, point.pressure, point.tilt, point.orientation);
                    sink.emit(downPoint);
                }

                // Before any third point, and with pending unsent, a MOVE copy of the UP point
                // goes out so that a move precedes the UP.
                if(needsThird && !hasSentSecond) {
                    movePoint = new StrokePoint(point.x, point.y, point.toolType, PenAction.PEN_ACTION_MOVE.code(), point.timeMillis,
                            point.velocityX, point.velocityY, point.rawX, point.rawY,
                            point.width, point.height, point.pressure, point.tilt, point.orientation);
                    sink.emit(movePoint);
                }

                sink.emit(point);
            } else {
                // If the UP point is rejected, pending is relabelled UP in place, so the stroke
                // still closes.
                pending.action = PenAction.PEN_ACTION_UP.code();
                sink.emit(pending);
            }

            // The window is reset to blank points rather than null, so points arriving before the
            // next DOWN still find neighbours; needsFirst is left unchanged.
            confirmed = new StrokePoint(0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0);
            pending = new StrokePoint(0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0);
            needsSecond = true;
            needsThird = true;

        }
    }
}
