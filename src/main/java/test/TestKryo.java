/*
 * Holds an empty main and an empty helper, so running it does nothing.
 */
package test;

public class TestKryo {
	public static void main(String[] args) {
	}
	
	private static void testKryoSerialization() {
	}
}
