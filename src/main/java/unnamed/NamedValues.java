package unnamed;

/** name with an array of values */
public final class NamedValues {
	public String name;
	public Object[] values;
	public NamedValues(String name, Object[] values) {
		// The array is kept as given.
		this.name = name;
		this.values = values;	
	}
}
