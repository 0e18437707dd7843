/*
 * Checked exception with a fixed message saying a CSD package ended unexpectedly.
 */
package dorneza.csd.exception;

public class UnexpectedEndOfCSDPackageException extends Exception {
	public UnexpectedEndOfCSDPackageException() {
		super("Неожиданное окончание пакета CSD");
	}
}
