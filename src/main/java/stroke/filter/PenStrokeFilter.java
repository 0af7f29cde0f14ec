/*
 * Runs the same three-point filter as LargePenStrokeFilter on a smaller range. A point is kept
 * only if x is in 1..60, y is in 1..90 and it is not a spike, where a spike means both neighbours
 * lie on one side of it by more than 2. Each point waits as pending until its successor decides
 * its fate, kept points go to the PenPointSink, and an UP flushes the window. Only DOWN, MOVE and
 * UP change state, and confirmed is null until the first DOWN, so a stroke has to open with a
 * DOWN.
 */
package stroke.filter;

import stroke.model.PenAction;

public class PenStrokeFilter {
    /**
     * The anchor of the window: the stroke's DOWN, then the last kept point; it becomes blank
     * after each UP.
     */
    private StrokePoint confirmed;
    /**
     * The point under judgement; it may be relabelled DOWN in place.
     */
    private StrokePoint pending;
    /**
     * downPoint and movePoint hold the latest synthesized DOWN and MOVE copies.
     */
    private StrokePoint downPoint;
    private StrokePoint movePoint;

    /**
     * needsSecond means no second point has arrived yet, and needsThird means the third point has
     * not been judged yet. Only UP sets them back to true, not DOWN.
     */
    private boolean needsSecond = true;
    private boolean needsThird = true;

    private PenPointSink sink;

    public PenStrokeFilter(PenPointSink sink) {
        this.sink = sink;
    }

    /**
     * Drops any point whose rawX is above 16384 or whose rawY is above 262143.
     */
    private boolean isInBounds(StrokePoint p) {
        return p.rawX > 16384 || p.rawY > 262143 ? false : true;
    }

    /**
     * Returns true when current may be kept. Example: y values 10 and 12 with current 20 give
     * (10)(8) > 0, and both gaps are over 2, so the result is false; with pending.y 25 the product
     * is negative and y passes.
     */
    private boolean isOutlierAtEnd(StrokePoint confirmed, StrokePoint pending, StrokePoint current) {
        if(current.x > 60 || current.x < 1 || current.y > 90 || current.y < 1)
            return false;

        if( (current.x - confirmed.x)*(current.x - pending.x) > 0
                && Math.abs(current.x - confirmed.x) > 2
                && Math.abs(current.x - pending.x) > 2)
            return false;

        if( !((current.y - confirmed.y)*(current.y - pending.y) > 0)
                || Math.abs(current.y - confirmed.y) <= 2
                || Math.abs(current.y - pending.y) <= 2)
            return true;

        return false;

    }

    /**
     * Judges pending: x values 10 and 20 with current 11 give (-10)(-9) > 0 with both gaps over 2,
     * so the result is false.
     */
    private boolean isOutlierAtMiddle(StrokePoint confirmed, StrokePoint pending, StrokePoint current) {
        if(pending.x > 60 || pending.x < 1 || pending.y > 90 || pending.y < 1)
            return false;

        if( (confirmed.x - pending.x) * (current.x - pending.x) > 0
                && Math.abs(confirmed.x - pending.x) > 2
                && Math.abs(current.x - pending.x) > 2)
            return false;

        if( !((confirmed.y - pending.y) * (current.y - pending.y) > 0)
                || Math.abs(confirmed.y - pending.y) <= 2
                || Math.abs(current.y - pending.y) <= 2)
            return true;

        return false;
    }

    /**
     * Judges confirmed, with pending and current both coming after it.
     */
    private boolean isOutlierAtStart(StrokePoint confirmed, StrokePoint pending, StrokePoint current) {
        if(confirmed.x > 60 || confirmed.x < 1 || confirmed.y > 90 || confirmed.y < 1)
            return false;

        if( (current.x - confirmed.x) * (pending.x - confirmed.x) > 0
                && Math.abs(current.x - confirmed.x) > 2
                && Math.abs(confirmed.x - pending.x) > 2)
            return false;

        if( !((current.y - confirmed.y) * (pending.y - confirmed.y) > 0)
                || Math.abs(current.y - confirmed.y) <= 2
                || Math.abs(confirmed.y - pending.y) <= 2)
            return true;

        return false;
    }

    public synchronized void accept(StrokePoint point) {
        if(!isInBounds(point))
            return;
        if (PenAction.isDown(point.action)) {//DOWN
            // The DOWN becomes the anchor without being emitted yet.
            confirmed = point;
        } else if (PenAction.isMove(point.action)) {//MOVE
            if (needsSecond) {
                pending = point;
                needsSecond = false;
            } else if (needsThird) {//左侧补点
                // On the third point, confirmed is judged first and emitted if kept; then pending
                // is judged against it.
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
                    // If the DOWN is rejected, pending takes its place, relabelled DOWN on the
                    // same object, so the stroke still opens.
                    if(PenAction.isDown(confirmed.action)) {
                        pending.action = PenAction.PEN_ACTION_DOWN.code();
                        sink.emit(pending);
                    }
                    confirmed = pending;
                    pending = point;
                }
                needsThird = false;
            } else {
                // Each new point decides pending; a rejected pending is overwritten while
                // confirmed stays as the anchor.
                boolean result = isOutlierAtMiddle(confirmed, pending, point);
                if (result) {
                    sink.emit(pending);
                    confirmed = pending;
                    pending = point;
                } else {
                    pending = point;
                }
            }
        } else if (PenAction.isUp(point.action)) {//UP
            // For an UP with no second point, a MOVE copy of confirmed stands in as pending. The
            // middle check then sees zero differences and passes when the point is in range.
            if(needsSecond) {
                pending = new StrokePoint(confirmed.x, confirmed.y, confirmed.toolType, PenAction.PEN_ACTION_MOVE.code(), confirmed.timeMillis,
                        confirmed.velocityX, confirmed.velocityY, confirmed.rawX, confirmed.rawY,
                        confirmed.width, confirmed.height, confirmed.pressure, confirmed.tilt, confirmed.orientation);
            }

            boolean hasSentFirst = true;

            // hasSentFirst becomes false only when the DOWN still held in confirmed fails the
            // start check.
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

                // Nothing has been sent yet, so a DOWN copy of pending opens the stroke.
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

                // Neither earlier point was sent, so a DOWN copy of the UP point opens the stroke.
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
                // Current failed, so an UP copy of pending is emitted to still close the
                // stroke.
                StrokePoint upPoint = new StrokePoint(pending.x, pending.y, pending.toolType, PenAction.PEN_ACTION_UP.code(), pending.timeMillis,
                        pending.velocityX, pending.velocityY, pending.rawX, pending.rawY,
                        pending.width, pending.height, pending.pressure, pending.tilt, pending.orientation);
                sink.emit(upPoint);
            }

            // The window is reset to blank points; since DOWN leaves the flags alone, this is the
            // only place they are reset.
            confirmed = new StrokePoint(0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0);
            pending = new StrokePoint(0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0);
            needsSecond = true;
            needsThird = true;
        }
    }
}
