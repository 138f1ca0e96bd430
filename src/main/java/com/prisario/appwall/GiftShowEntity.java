package com.prisario.appwall;

public class GiftShowEntity {

	private GiftEntity mEntity;
	/**
	 * Starts false; loading a gift whose picture can't be had sets it back to false.
	 */
	private boolean mLoaded;

	public GiftShowEntity(GiftEntity entity) {
		mEntity = entity;
	}

	public GiftEntity getEntity() {
		return mEntity;
	}

	// Set when the gift's picture is on disk.
	public void setLoaded(boolean loaded) {
		mLoaded = loaded;
	}

	public boolean isLoaded() {
		return mLoaded;
	}
}
