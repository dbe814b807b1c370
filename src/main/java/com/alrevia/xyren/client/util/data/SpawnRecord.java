/*
 * Plain mutable holder for one spawn entry's position, type, orientation and flags, filled only
 * through its constructor.
 */
package com.alrevia.xyren.client.util.data;

public class SpawnRecord {

	public short posX;
	public short posY;
	public byte type;
	public short posZ;
	public byte orientation;
	public byte flags;
	
	public SpawnRecord(short posX, short posY, byte type, short posZ, byte orientation, byte flags) {
		this.posX = posX;
		this.posY = posY;
		this.type = type;
		this.posZ = posZ;
		this.orientation = orientation;
		this.flags = flags;
	}
}
