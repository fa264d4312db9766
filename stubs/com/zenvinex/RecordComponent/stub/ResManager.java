/*
 * Stand-in for the hybrid app host's resource manager, which no registry serves. It finds the ids
 * that aapt generated for this project's resources, and reads an image file as a Drawable.
 */
package com.zenvinex.RecordComponent.stub;

import java.io.File;

import android.graphics.drawable.Drawable;

public class ResManager
{
	private static final ResManager instance = new ResManager();

	public static ResManager getInstance() {
		return instance;
	}

	/**
	 * "R.<type>.<name>" gives that resource's id in the manifest's package, or 0 where there is none.
	 */
	public int getResourcesIdentifier(String name) {
		String[] parts = name.split("\\.");
		try {
			return Class.forName("com.zenvinex.RecordComponent.R$" + parts[1]).getField(parts[2]).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The image file at the path as a Drawable, or null where there is none.
	 */
	public Drawable getResource(String src) {
		if ( !new File(src).isFile() )
			return null;
		return Drawable.createFromPath(src);
	}
}
