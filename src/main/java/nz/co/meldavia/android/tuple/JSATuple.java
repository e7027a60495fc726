/*
 * Holds two values fixed at construction; JSATriple adds a third.
 */
package nz.co.meldavia.android.tuple;

/**
 * An immutable pair of values.
 */
public class JSATuple<A, B> {
	
	private final A mA;
	private final B mB;
	
	public JSATuple(A a, B b) {
		mA = a;
		mB = b;
	}
	
	public A getA() {
		return mA;
	}
	
	public B getB() {
		return mB;
	}
	
}
