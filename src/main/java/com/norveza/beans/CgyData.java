package com.norveza.beans;

/** Category data: the ranking items of the store. */
public class CgyData {

	/** The ranking items, each with the name the server knows it by. */
	public enum CgyState {
		dayclick("dayclick"), allclick("allclick");

		private final String itemName;

		CgyState(String itemName) {
			this.itemName = itemName;
		}

		public String getItemName() {
			return itemName;
		}
	}
}
