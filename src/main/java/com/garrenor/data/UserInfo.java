/*
 * Carries a user's profile fields across a Parcel: writeToParcel emits the ten strings and then
 * server as an int, and the Parcel constructor reads them back in that same order. CREATOR is the
 * hook Android calls to rebuild an instance or allocate an array of them. Apart from that, the
 * fields sit behind plain getters and setters with no checks.
 */
package com.garrenor.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's profile. avatar "1" means avatar_url holds an index into Config.avatar_icon, "0" a
 * picture URL. It goes between screens as a Parcelable Intent extra.
 */
public class UserInfo implements Parcelable {
	private String account;
	private String avatar;
	private String avatar_url;
	private String nickname;
	private String sexy;
	private String motto;
	private String favAuthor;
	private String favNovel;
	private String location;
	private String loginTime;
	private boolean server;

	public UserInfo() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel wrote them; adding, removing or reordering a
	 * field on one side but not the other shifts every later value into the wrong field.
	 */
	protected UserInfo(Parcel in) {
		account = in.readString();
		avatar = in.readString();
		avatar_url = in.readString();
		nickname = in.readString();
		sexy = in.readString();
		motto = in.readString();
		favAuthor = in.readString();
		favNovel = in.readString();
		location = in.readString();
		loginTime = in.readString();
		// The boolean travels as an int, so 1 reads back as true and any other value as false.
		server = in.readInt() == 1;
	}

	public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
		@Override
		public UserInfo createFromParcel(Parcel in) {
			return new UserInfo(in);
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};

	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This order is the format the Parcel constructor depends on; a null string written here reads
	 * back as null, so unset fields stay null after the trip.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(account);
		dest.writeString(avatar);
		dest.writeString(avatar_url);
		dest.writeString(nickname);
		dest.writeString(sexy);
		dest.writeString(motto);
		dest.writeString(favAuthor);
		dest.writeString(favNovel);
		dest.writeString(location);
		dest.writeString(loginTime);
		dest.writeInt(server ? 1 : 0);
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public void setAvatar_url(String avatar_url) {
		this.avatar_url = avatar_url;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getSexy() {
		return sexy;
	}

	public void setSexy(String sexy) {
		this.sexy = sexy;
	}

	public String getMotto() {
		return motto;
	}

	public void setMotto(String motto) {
		this.motto = motto;
	}

	public String getFavAuthor() {
		return favAuthor;
	}

	public void setFavAuthor(String favAuthor) {
		this.favAuthor = favAuthor;
	}

	public String getFavNovel() {
		return favNovel;
	}

	public void setFavNovel(String favNovel) {
		this.favNovel = favNovel;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}

	public boolean isServer() {
		return server;
	}

	public void setServer(boolean server) {
		this.server = server;
	}
}
