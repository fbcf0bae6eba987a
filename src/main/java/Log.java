/**
 * Prints a number or a message as one line to standard output.
 */
public final class Log {
	public static void printNumber(int n) {
		System.out.println(Long.toString(n));
	}
	
	public static void printText(String message) {
		System.out.println(message);
	}
}
