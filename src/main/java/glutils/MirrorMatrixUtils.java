package glutils;

import android.opengl.Matrix;

/**
 * Mirror transforms of a 4x4 MVP matrix.
 */
public class MirrorMatrixUtils {
	/**
	 * Flips the matrix (at offset 0) left-right for mirror 1, up-down for 2 and both ways for 3;
	 * any other value leaves it as it is.
	 */
	public static void applyMirror(final float[] mvpMatrix, final int mirror) {
		switch (mirror) {
		case 1:
			// Post-multiplied, so the flip applies to vertices before the matrix's own transform.
			Matrix.scaleM(mvpMatrix, 0, -1, 1, 1);
			break;
		case 2:
			Matrix.scaleM(mvpMatrix, 0, 1, -1, 1);
			break;
		case 3:
			// Both flips together equal a 180 degree rotation.
			Matrix.scaleM(mvpMatrix, 0, -1, -1, 1);
			break;
		default:
			break;
		}
	}
}
