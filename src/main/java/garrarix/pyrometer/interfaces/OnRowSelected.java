package garrarix.pyrometer.interfaces;

/**
 * The OnRowSelected interface creates an abstraction of a method to be called when a row
 * in a memory list is selected.
 *
 */
public interface OnRowSelected {

	/**
	 *
	 * @param itemId The {@code PyroDataItem} id of the newly selected row.
	 */
	void onRowSelected(int itemId);
}
