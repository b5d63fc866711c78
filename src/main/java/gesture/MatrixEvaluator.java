package gesture;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

/**
 * Animates a matrix by moving each of its nine values in a straight line from start to end.
 */
public class MatrixEvaluator implements TypeEvaluator<Matrix> {
    private final float[] startValues = new float[9];
    private final float[] endValues = new float[9];

    @Override
    public Matrix evaluate(float fraction, Matrix startValue, Matrix endValue) {
        startValue.getValues(startValues);
        endValue.getValues(endValues);
        for (int i = 0; i < 9; i++) {
            // endValues is overwritten in place as the output buffer. These shared buffers mean
            // one instance must not evaluate on two threads at once. Scale 1 to 3 at fraction 0.5
            // gives 2.
            endValues[i] = startValues[i] + (endValues[i] - startValues[i]) * fraction;
        }
        // A new matrix is returned on each call, so no caller shares the result.
        Matrix matrix = new Matrix();
        matrix.setValues(endValues);
        return matrix;
    }
}
