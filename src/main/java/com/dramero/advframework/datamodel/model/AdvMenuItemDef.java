/*
 * Parcelable record for one menu item: a title, a url, an item id, two optional int ids and an
 * unlocked flag. The public constructor sets the first four, and afxtButtonId and iconId keep -1
 * until their setters run. Android rebuilds instances through CREATOR, which calls the private
 * Parcel constructor and so readFromParcel.
 */
package com.dramero.advframework.datamodel.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AdvMenuItemDef implements Parcelable {

	// Details
	private String title;
	private String url;
	private int itemId;
	/**
	 * -1 marks that no id was assigned, and the Parcel round trip keeps it unchanged.
	 */
	private int afxtButtonId = -1;
	private int iconId = -1;
	private boolean unlocked;

	public AdvMenuItemDef(String title, String url, int id, boolean unlocked) {
		this.title = title;
		this.url = url;
		itemId = id;
		this.unlocked = unlocked;
	}

	private AdvMenuItemDef(Parcel in) {
		readFromParcel(in);
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public int getItemId() {
		return itemId;
	}

	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public boolean isUnlocked() {
		return unlocked;
	}

	public void setUnlocked(boolean unlocked) {
		this.unlocked = unlocked;
	}

	public int getAfxtButtonId() {
		return afxtButtonId;
	}

	public void setAfxtButtonId(int afxtButtonId) {
		this.afxtButtonId = afxtButtonId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(url);
		dest.writeInt(itemId);
		dest.writeInt(afxtButtonId);
		dest.writeInt(iconId);
		dest.writeByte((byte) (unlocked ? 1 : 0));
	}

	private void readFromParcel(Parcel in) {
		title = in.readString();
		url = in.readString();
		itemId = in.readInt();
		afxtButtonId = in.readInt();
		iconId = in.readInt();
		// Only a byte of 1 reads as true, matching the 1 or 0 written above.
		unlocked = in.readByte() == 1;
	}

	public static final Parcelable.Creator<AdvMenuItemDef> CREATOR = new Parcelable.Creator<AdvMenuItemDef>() {
		@Override
		public AdvMenuItemDef createFromParcel(Parcel in) {
			return new AdvMenuItemDef(in);
		}

		@Override
		public AdvMenuItemDef[] newArray(int size) {
			return new AdvMenuItemDef[size];
		}
	};
}
