// Stand-in for the platform's row meta (kd.bos.algo.RowMeta): the field names of a data set, lower-cased.
package kd.bos.algo;

public class RowMeta {

	private final String[] fieldNames;

	RowMeta(String[] fieldNames) {
		this.fieldNames = fieldNames;
	}

	public String[] getFieldNames() {
		return fieldNames.clone();
	}
}
