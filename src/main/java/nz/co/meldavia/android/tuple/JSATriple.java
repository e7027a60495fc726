package nz.co.meldavia.android.tuple;

/**
 * An immutable group of three values.
 */
public class JSATriple<A, B, C> extends JSATuple<A, B> {
	
	private final C mC;
	
	public JSATriple(A a, B b, C c) {
		super(a, b);
		// a and b are held by the tuple; only the references are fixed.
		mC = c;
	}
	
	public C getC() {
		return mC;
	}
	
}
