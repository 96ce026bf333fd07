/*
 * Lets a source register and drop observers of type T.
 */
package com.elravo.fzmobile.common;

public interface Observable<T> {
	void addObserver(T observer);

	void removeObserver(T observer);
}
