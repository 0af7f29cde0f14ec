package brush;

import stroke.StrokeSegment;

public class VelocityBrush extends SplineStrokeBrush {

    //  Позволяет рисовать переменной шириной, на основании скорости движения стилуса.
    public VelocityBrush() {
        // Width still comes from the inherited computeWidth; only the recorded sample source
        // changes.
        source = StrokeSegment.SampleSource.VELOCITY;
    }

}
