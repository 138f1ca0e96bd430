/*
 * Holds one gift's picture path, fixed at construction, with a getter.
 */
package com.prisario.appwall;

public class GiftEntity {

	private String mPicturePath;

	public GiftEntity(String picturePath) {
		mPicturePath = picturePath;
	}

	public String getPicturePath() {
		return mPicturePath;
	}
}
