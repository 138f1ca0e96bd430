package com.prisario.appwall;

import java.util.ArrayList;
import java.util.List;

public class AppWallData {

	private static AppWallData mInstance = new AppWallData();

	// URLs of images just downloaded, in order, each once, for the wall to switch to.
	private final List<String> mSwitchData = new ArrayList<String>();

	public static AppWallData getInstance() {
		return mInstance;
	}

	/**
	 * Duplicates are dropped, so each URL keeps the position of its first add.
	 */
	public synchronized void addSwitchData(String imageUrl) {
		if (!mSwitchData.contains(imageUrl)) {
			mSwitchData.add(imageUrl);
		}
	}

	public synchronized List<String> getSwitchData() {
		// Returns a copy, so callers can iterate it while downloads keep adding.
		return new ArrayList<String>(mSwitchData);
	}
}
