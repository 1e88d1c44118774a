// Stand-in for the host kernel's exception: Back end's own code throws it on an MQL error.
package matrix.util;

public class MatrixException extends Exception {

	public MatrixException(String message) {
		super(message);
	}
}
