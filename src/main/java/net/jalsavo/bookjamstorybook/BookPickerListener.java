/*
 * Callback type for BookPicker; onError receives one of BookPicker's ERROR_ codes.
 */
package net.jalsavo.bookjamstorybook;

public interface BookPickerListener {
	public void onSuccess();
	public void onError(int errorCode);
}
