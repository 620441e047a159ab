/*
 * Checked exception for this package that carries only a text description.
 */
package RalroZa;

/*
 * Exceptions for RalroZa.
 */

public class RalroZaException extends Exception{
	private static final long serialVersionUID = 1L;

	/**
	 * The description becomes the message returned by getMessage.
	 */
	public RalroZaException(String desc){
		super(desc);
	}
}
