package brush;

public class TaperedBrush extends SplineStrokeBrush {

    //  Позволяет рисовать переменной шириной, основанной на давлении стилуса.
    public TaperedBrush() {
        super();
    }

    //  Computes the width for a given point given the brush width and pressure.
    @Override
    protected float computeWidth(float x, float y, float pressure) {
        // Pressure 0 gives zero width; pressure 0.5 halves the brush width.
        return width * pressure; // зависит от давления стилуса
    }

}
