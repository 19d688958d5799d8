/*
 * Read-only accessors for a feature's id, name, description, earned state and usage count.
 */
package com.dalretro.core;

public interface Feature {

	public boolean isEarned();

	public String getDescription();

	public int getUsageCount();

	public String getId();

	public String getName();

}
