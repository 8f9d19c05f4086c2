/*
 * Wraps one AvocadoList in a public field.
 */
package io.avocado.android.lists;

import io.avocado.apiclient.AvocadoList;

public class ListOfListsRow {
	
	public AvocadoList list;

	public ListOfListsRow(AvocadoList list) {
		this.list = list;
	}
}
